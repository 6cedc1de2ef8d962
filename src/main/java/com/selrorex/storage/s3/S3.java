/*
 * Holds the account id, host and bucket name in static fields that every S3 request class reads.
 * They must be set before any request is built, and server() always prefixes the host with plain
 * http.
 */
package com.selrorex.storage.s3;

public class S3 {
	
	private static String id;
	private static String host;
	private static String bucket;

	public static void setId(String id) {
		S3.id = id;
	}
	
	public static void setHost(String host) {
		S3.host = host;
	}

	public static void setBucket(String bucket) {
		S3.bucket = bucket;
	}
	
	public static String id() {
		return S3.id;
	}
	
	public static String server() {
		return "http://" + host;
	}
	
	public static String bucket() {
		return S3.bucket;
	}

}
