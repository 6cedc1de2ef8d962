/*
 * Stores items in the S3 bucket. The item list is loaded from the local cache, or from a bucket
 * listing if the cache cannot be read, and grouped by photo key. put and delete pass their batches
 * to S3Put and S3Delete and record only the confirmed results in the persisted cache. The
 * in-memory items and itemsByKey stay as they were read in the constructor.
 */
package com.selrorex.storage.s3;

import com.selrorex.cocoa.PublishStatus;
import com.selrorex.storage.Item;
import com.selrorex.storage.StorageService;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class S3Service extends StorageService {

	private String user;
	private S3Cache cache;
	private Set items;
	private Map itemsByKey;
	
	public S3Service() throws Exception {
		Log.log("reading photo keys");
		user = Prefs.instance().username();
		cache = new S3Cache();
		items = cache.read();
		if(items == null) {
			Bucket bucket = S3Get.getBucket(user);
			items = bucket.getItems();
			// Writing the listing to the cache lets the next start skip the bucket request.
			cache.reset(items);
			Log.log("read " + items.size() + " photo keys from S3");
		} else {
			Log.log("read " + items.size() + " photo keys from cache");
		}
		itemsByKey = new HashMap();
		// Groups items by photo key, with a photo's images sharing one key and differing in size
		// or stamp.
		for(Iterator iter = items.iterator(); iter.hasNext(); ) {
			Item item = (Item)iter.next();
			String key = item.getKey();
			Set itemsForKey = (Set)itemsByKey.get(key);
			if(itemsForKey == null) {
				itemsForKey = new HashSet();
				itemsByKey.put(key, itemsForKey);
			}
			itemsForKey.add(item);
		}
	}
	
	public Set getKeys() {
		return new HashSet(itemsByKey.keySet());
	}
	
	public Set getItems() {
		// Returns the live set, not a copy.
		return items;
	}
	
	public Set getItems(String key) {
		Set itemsForKey = (Set)itemsByKey.get(key);
		// Returns a copy, so Storage can remove matched items without touching the index; an
		// unknown key yields an empty set.
		return itemsForKey == null ? new HashSet() : new HashSet(itemsForKey);
	}
	
	public long put(Map pathFiles, PublishStatus status) throws Exception {
		S3Put put = new S3Put();
		Map added = put.upload(pathFiles, status);
		// Only uploaded paths are added, and their total bytes come back to the caller.
		return cache.add(added);
	}
	
	public void delete(List paths, PublishStatus status) throws Exception {
		S3Delete delete = new S3Delete();
		List deleted = delete.delete(paths, status);
		cache.delete(deleted);
	}
	
}
