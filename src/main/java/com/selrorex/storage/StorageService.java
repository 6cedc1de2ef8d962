/*
 * Abstract storage backend whose getInstance returns a new S3Service on each call; subclasses list
 * items overall or by photo key, upload a path-to-file map and return the bytes added, and delete
 * a list of paths.
 */
package com.selrorex.storage;

import com.selrorex.cocoa.PublishStatus;
import com.selrorex.storage.s3.S3Service;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class StorageService {
	
	public static StorageService getInstance() throws Exception {
		return new S3Service();
	}
	
	public abstract Set getKeys();
	
	public abstract Set getItems();
	
	public abstract Set getItems(String key);
	
	public abstract long put(Map pathFiles, PublishStatus status) throws Exception;
	
	public abstract void delete(List paths, PublishStatus status) throws Exception;

}
