/*
 * Lists the objects stored under a user's prefix by sending signed GET requests and parsing each
 * XML page with BucketHandler. getBucket keeps requesting pages, passing the last key as the
 * marker, while the response is truncated. Each page is fetched through read, which retries
 * failures.
 */
package com.selrorex.storage.s3;

import com.selrorex.service.SelrorexService;
import com.selrorex.util.Log;
import com.selrorex.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class S3Get {
		
	public static Bucket getBucket(String username) {
		Bucket bucket = new Bucket();
		BucketHandler handler = read(username, null, 0);
		bucket.addContent(handler);
		while(handler.isTruncated()) {
			String marker = handler.getLastKey();
			Log.log("truncated content, marker=" + marker);
			handler = read(username, marker, 0);
			bucket.addContent(handler);
		}
		return bucket;
	}
	
	/**
	 * Attempt 0 is the first try and up to three retries follow, each after a one-second pause, so
	 * four failures in a row throw RuntimeException.
	 */
	private static BucketHandler read(String username, String marker, int attempt) {
		try {
			return readBucket(username, S3.bucket(), marker);
		} catch (Exception e) {
			if(attempt < 3) {
				Log.log(e.getMessage() + ": retrying... ");
				Utils.pause(1000);
				return read(username, marker, ++attempt);
			} else {
				throw new RuntimeException("error reading bucket" + e.getMessage(), e);
			}
		}
	}
	
	private static BucketHandler readBucket(String username, String name, String marker) throws IOException {
		// The username is lowercased to match the prefix that Item.makePath writes.
		String resource = "/" + name + "?prefix=" + username.toLowerCase() + "/";
		if(marker != null) {
			resource = resource + "&marker=" + marker;
		}
		Log.log("reading bucket " + resource);
		URL url = new URL(S3.server() + resource);		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		
		//-- request headers required by Amazon
		conn.setRequestProperty("Date", S3Utils.makeHttpDate());
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		//-- amazon requires your auth header
		String stringToSign = S3Utils.makeCanonicalString("GET", resource, conn.getRequestProperties());
		String signature = SelrorexService.sign(stringToSign);

		String authorization = "AWS " + S3.id() + ":" + signature;
		conn.setRequestProperty("Authorization", authorization);

		//-- response code returned by Amazon
		int code = conn.getResponseCode();

		// Responses with code 300 or higher raise IOException, and parse errors are wrapped in
		// RuntimeException; read catches both and retries.
		if (code < 300) {
			try {
				BucketHandler handler = new BucketHandler();
				XMLReader xr = S3Utils.createXMLReader();
				xr.setContentHandler(handler);
				xr.setErrorHandler(handler);
				xr.parse(new InputSource(conn.getInputStream()));
				return handler;
			} catch (SAXException e) {
				throw new RuntimeException ("Unexpected error parsing ListBucket xml",e);
			} finally {
				conn.getInputStream().close();
			}
		} else {
			conn.disconnect();
			throw new IOException("HTTP error: " + code);
		}
	}	
		
}
