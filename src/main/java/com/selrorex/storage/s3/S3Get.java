/*
 * Lists every object under a user's prefix in the configured bucket by issuing signed GET requests
 * and parsing the XML with BucketHandler. getBucket follows truncated listings page by page,
 * passing the last key of each page as the marker for the next. read retries a failed page after a
 * pause, and all pages are merged into one Bucket.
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
			Log.log(new StringBuffer().append("truncated content, marker=").append(marker).toString());
			handler = read(username, marker, 0);
			bucket.addContent(handler);
		}
		return bucket;
	}
	
	private static BucketHandler read(String username, String marker, int attempt) {
		try {
			return readBucket(username, S3.bucket(), marker);
		} catch (Exception e) {
			// attempt counts retries, so calls run with 0, 1, 2 and 3, giving a page four tries
			// before the RuntimeException.
			if(attempt < 3) {
				Log.log(new StringBuffer().append(e.getMessage()).append(": retrying... ").toString());
				Utils.pause(1000);
				return read(username, marker, ++attempt);
			} else {
				throw new RuntimeException(new StringBuffer().append("error reading bucket").append(e.getMessage()).toString(), e);
			}
		}
	}
	
	private static BucketHandler readBucket(String username, String name, String marker) throws IOException {
		// With bucket photos and user User the resource is /photos?prefix=user/, the same
		// lowercase prefix Item.makePath writes.
		String resource = new StringBuffer().append("/").append(name).append("?prefix=").append(username.toLowerCase()).append("/").toString();
		if(marker != null) {
			resource = new StringBuffer().append(resource).append("&marker=").append(marker).toString();
		}
		Log.log(new StringBuffer().append("reading bucket ").append(resource).toString());
		URL url = new URL(new StringBuffer().append(S3.server()).append(resource).toString());		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		
		//-- request headers required by Amazon
		conn.setRequestProperty("Date", S3Utils.makeHttpDate());
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		//-- amazon requires your auth header
		String stringToSign = S3Utils.makeCanonicalString("GET", resource, conn.getRequestProperties());
		String signature = SelrorexService.sign(stringToSign);

		String authorization = new StringBuffer()
			.append("AWS ").append(S3.id()).append(":").append(signature).toString();
		conn.setRequestProperty("Authorization", authorization);

		//-- response code returned by Amazon
		int code = conn.getResponseCode();

		// Any code below 300 is parsed as a listing; any other code disconnects and raises
		// IOException, which read retries.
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
