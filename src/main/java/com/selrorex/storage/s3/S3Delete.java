/*
 * Deletes many stored paths concurrently. connect builds one unsigned DELETE per path and records
 * its canonical string. authenticate signs every string in a single SelrorexService call and
 * attaches the Authorization header. delete then starts all requests and polls until each one
 * finishes. The maps are never cleared, so an instance serves one non-empty batch only.
 */
package com.selrorex.storage.s3;

import com.selrorex.cocoa.PublishStatus;
import com.selrorex.service.SelrorexService;
import com.selrorex.util.HttpConnection;
import com.selrorex.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class S3Delete {
	
	private PublishStatus status = null;
	
	/**
	 * authConns maps a canonical string to its request so that returned signatures can be matched
	 * back, and connPaths maps a request to its storage path.
	 */
	private Map authConns = new HashMap();
	private Map connPaths = new HashMap();
	
	public List delete(List paths, PublishStatus status) throws IOException {
		if(authConns.size() > 0) {
			throw new IllegalStateException("delete already in progress");
		} else if(paths.size() > 0) {
			this.status = status;
			for(Iterator iter = paths.iterator(); iter.hasNext(); ) {
				String path = (String)iter.next();
				connect(path);
			}
			authenticate();
			return delete();
		} else {
			// An empty list returns at once without signing or network calls.
			return new ArrayList();
		}
	}
	
	private void connect(String path) {
		String resource = "/" + S3.bucket() + "/" + path;
		String url = S3.server() + resource;
		HttpConnection conn = new HttpConnection("DELETE", url, null);
		conn.setHeader("x-amz-acl", "public-read");
		conn.setHeader("content-type", "image/jpeg");
		conn.setHeader("Date", S3Utils.makeHttpDate());
		String auth = S3Utils.makeCanonicalString("DELETE", resource, conn.getHeaders());
		authConns.put(auth, conn);
		connPaths.put(conn, path);
	}
	
	private void authenticate() throws IOException {
		List auths = new ArrayList(authConns.keySet());
		Map signatures = SelrorexService.sign(auths);
		// Only requests whose canonical string comes back signed get an Authorization header.
		for(Iterator iter = signatures.keySet().iterator(); iter.hasNext(); ) {
			String auth = (String)iter.next();
			String signature = (String)signatures.get(auth);
			HttpConnection conn = (HttpConnection)authConns.get(auth);
			conn.setHeader("Authorization", "AWS " + S3.id() + ":" + signature);
		}
	}
	
	private List delete() {
		List deleted = new ArrayList();
		List conns = new ArrayList(authConns.values());
		for(Iterator iter = conns.iterator(); iter.hasNext(); ) {
			HttpConnection conn = (HttpConnection)iter.next();
			conn.start();
		}
		
		// poll until every connection has completed
		while(conns.size() > 0) {
			for(Iterator iter = conns.iterator(); iter.hasNext(); ) {
				HttpConnection conn = (HttpConnection)iter.next();
				if(conn.isCompleted()) {
					// A not-found response also counts as deleted, so the cache drops entries that
					// are already gone.
					if(conn.succeeded() || conn.notFound()) {
						deleted.add(connPaths.get(conn));
					}
					// Called once per finished request, success or not, matching the one deletion
					// counted per item in saveActionCount.
					status.actionCompleted();
					iter.remove();
				}
			}
			Utils.pause(100);
		}
		return deleted;
	}
	
}
