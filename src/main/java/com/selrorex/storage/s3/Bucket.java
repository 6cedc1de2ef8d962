/*
 * Collects items from one or more parsed listing pages into a flat set and a per-key index;
 * addContent can be called once per page.
 */
package com.selrorex.storage.s3;

import com.selrorex.storage.Item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Bucket {
	
	private Set allItems = new HashSet();
	private Map itemsByKey = new HashMap();
	
	public void addContent(BucketHandler handler) {
		for(Iterator iter = handler.getItems().iterator(); iter.hasNext(); ) {
			Item item = (Item)iter.next();
			allItems.add(item);
			// The key's set is created the first time the key is seen.
			Set items = (Set)itemsByKey.get(item.getKey());
			if(items == null) {
				items = new HashSet();
				itemsByKey.put(item.getKey(), items);
			}
			items.add(item);
		}
	}

	public Set getKeys() {
		return new HashSet(itemsByKey.keySet());
	}
	
	public Set getItems() {
		return allItems;
	}
	
	/**
	 * Returns a new set, empty for an unknown key, so callers can remove from it without changing
	 * the index.
	 */
	public Set getItems(String key) {
		Set items = (Set)itemsByKey.get(key);
		return items == null ? new HashSet() : new HashSet(items);
	}
	
}
