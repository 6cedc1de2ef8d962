/*
 * Persists the stored items as a Properties map from path to byte size under Cache.STORAGE. read
 * must run first because it creates the map that reset, add and delete modify. Every change is
 * written straight back to the cache.
 */
package com.selrorex.storage.s3;

import com.selrorex.storage.Item;
import com.selrorex.util.Cache;
import com.selrorex.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class S3Cache {
	
	private Properties cache = null;
	
	public Set read() throws IOException {
		cache = new Properties();
		// A false result from Cache.read makes this method return null, which tells the caller to
		// list the bucket instead.
		if(Cache.read(Cache.STORAGE, cache)) {
			Set items = new HashSet();
			for(Iterator iter = cache.keySet().iterator(); iter.hasNext(); ) {
				String path = (String)iter.next();
				// Each value must parse as a long, or parseLong throws while the items are being
				// built.
				long size = Long.parseLong(cache.getProperty(path));
				Item item = new Item();
				item.setPath(path);
				item.setSize(size);
				items.add(item);
			}
			return items;
		} else {
			return null;
		}
	}
	
	public void reset(Set items) throws IOException {
		cache.clear();
		for(Iterator iter = items.iterator(); iter.hasNext(); ) {
			Item item = (Item)iter.next();
			cache.setProperty(item.getPath(), String.valueOf(item.getSize()));
		}
		Cache.write(Cache.STORAGE, cache);
	}
	
	/**
	 * Returns the sum of the added sizes, so {a=100, b=250} gives 350; an empty map writes nothing
	 * and returns 0.
	 */
	public long add(Map pathSizes) throws IOException {
		long total = 0;
		if(pathSizes.size() > 0) {
			Log.log("adding "+pathSizes.size()+" keys to cache");
			for(Iterator iter = pathSizes.keySet().iterator(); iter.hasNext(); ) {
				String path = (String)iter.next();
				Long size = (Long)pathSizes.get(path);
				cache.setProperty(path, size.toString());
				total += size;
			}
			Cache.write(Cache.STORAGE, cache);
		}
		return total;
	}
	
	public void delete(List paths) throws IOException {
		if(paths.size() > 0) {
			Log.log("deleting "+paths.size()+" keys from cache");
			// Paths that are absent from the cache are ignored by removeAll.
			cache.keySet().removeAll(paths);
			Cache.write(Cache.STORAGE, cache);
		}
	}
	
}
