/*
 * Keeps the stored images for each photo in step with that photo's current renditions and tracks
 * total bytes used in Prefs. The constructor sums every item's size into that total, and save and
 * remove then adjust it by the bytes uploaded or deleted. For each image in a photo, save looks
 * for an online item with the same dimensions and the same modification stamp. Images that have no
 * match are uploaded, and items that nothing claimed are deleted. saveActionCount runs the same
 * matching so that it predicts how many upload and delete actions save will report.
 */
package com.selrorex.storage;

import com.selrorex.cocoa.PublishStatus;
import com.selrorex.iphoto.Image;
import com.selrorex.iphoto.Photo;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;
import com.selrorex.util.Size;
import com.selrorex.util.TempFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Storage {
	
	private StorageService service = null;
	
	public Storage() throws Exception {
		long size = 0;
		service = StorageService.getInstance();
		for(Iterator iter = service.getItems().iterator(); iter.hasNext(); ) {
			Item item = (Item)iter.next();
			size += item.getSize();
		}
		Prefs.instance().setStorage(size);
		// Integer division rounds down, so 3,500,000 bytes logs as 3MB.
		Log.log("storage used: " + size/(1024*1024) + "MB");
	}
	
	public Set getKeys() {
		return service.getKeys();
	}
	
	public int removeActionCount(String key) {
		return service.getItems(key).size();
	}
	
	/**
	 * Each unmatched image counts as one upload and each leftover item as one deletion. For
	 * example, a photo with two images whose two online items carry an older stamp gives 2 + 2 =
	 * 4.
	 */
	public int saveActionCount(Photo photo) {
		int count = 0;
		Set items = service.getItems(photo.getKey());
		for(Iterator iter = photo.images.iterator(); iter.hasNext(); ) {
			Image image = (Image)iter.next();
			Item item = getItem(image.getSize(), photo.getModDate(), items);	
			if(item != null) {
				// Removing a matched item leaves only the items that no image claims, and those
				// are the ones to delete.
				items.remove(item);
			} else {
				count++;
			}
		}
		count += items.size();
		return count;
	}
	
	public void save(Photo photo, PublishStatus status) throws Exception {
		Map pathFiles = new HashMap();
		File origFile = photo.getFile();
		Set items = service.getItems(photo.getKey());
		Log.log(items.size() + " images already online for key " + photo.getKey());
		for(Iterator iter = photo.images.iterator(); iter.hasNext(); ) {
			Image image = (Image)iter.next();
			Item item = getItem(image.getSize(), photo.getModDate(), items);				
			if(item != null) {
				Log.logln("image " + image.getSize() + " already online");
				items.remove(item);
			} else {
				String path = Item.makePath(photo, image);
				// A temporary rendition of the original file at this image's size becomes the
				// upload body for the new path.
				TempFile temp = new TempFile(origFile, image.getSize());
				pathFiles.put(path, temp);
			}
		}
		
		long size = service.put(pathFiles, status);
		Log.log("uploaded " + size + " bytes");
		// Only the bytes that service.put reports as uploaded are added, so failed uploads do not
		// raise the total.
		Prefs.instance().setStorage(Prefs.instance().storage() + size);
		
		//-- remove extra items
		remove(items, status);
	}
	
	public void remove(String key, PublishStatus status) throws Exception {
		Set items = service.getItems(key);
		remove(items, status);
	}
	
	/**
	 * The running total drops by each item's size before the delete is attempted, whatever the
	 * delete's outcome.
	 */
	private void remove(Collection items, PublishStatus status) throws Exception {
		List paths = new ArrayList();
		for(Iterator iter = items.iterator(); iter.hasNext(); ) {
			Item item = (Item)iter.next();
			paths.add(item.getPath());
			Prefs.instance().setStorage(Prefs.instance().storage() - item.getSize());
		}
		service.delete(paths, status);
	}
	
	/**
	 * Returns the first item with matching width and height whose stamp equals the date. A
	 * same-size item with another stamp is only logged, so it stays in the caller's set and is
	 * later removed as outdated.
	 */
	private static Item getItem(Size size, Date date, Set items) {
		for(Iterator iter = items.iterator(); iter.hasNext(); ) {
			Item item = (Item)iter.next();
			if(size.equals(item.getWidth(), item.getHeight())) {
				if(date.getTime() == item.getStamp()) {
					return item;
				} else {
					Log.logln("image " + size + " has been modified");
				}
			}
		}
		return null;
	}
}
