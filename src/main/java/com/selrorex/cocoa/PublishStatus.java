/*
 * Holds publish progress as a dictionary of image name, message, time-remaining text, thumbnail
 * path and percentage, and sends the whole dictionary to runLoop after every change. Publisher
 * counts planned actions with addAction and addActions during prepare, then calls setPublishing,
 * actionCompleted for each finished step, setCleaning and setFinished. The constructor that copies
 * a dictionary has no runLoop, so such an object serves only the getters.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.selrorex.iphoto.Photo;
import com.selrorex.iphoto.Source;
import com.selrorex.util.Log;
import com.selrorex.util.StringUtils;

public class PublishStatus {
	
	private RunLoop runLoop;
	private NSMutableDictionary dictionary;
	/**
	 * Set by setPublishing; the time estimates and the logged duration measure from it.
	 */
	private long start = 0;
	private int actions = 0;
	private int current = 0;
	
	public PublishStatus(NSDictionary dict){
		dictionary = new NSMutableDictionary(dict);
	}
	
	public PublishStatus(RunLoop loop) {
		runLoop = loop;
		dictionary = new NSMutableDictionary();
	}
	
	public NSImage getImage(){
		String image = (String) dictionary.objectForKey("image");
		return (image == null ? null : NSImage.imageNamed(image));
	}
	
	public String getMessage(){
		return (String) dictionary.objectForKey("message");
	}
	
	public String getTimeRemaining(){
		return (String) dictionary.objectForKey("time");
	}
	
	public String getPhotoPath(){
		return (String) dictionary.objectForKey("photo");
	}
	
	public Double getProgress(){
		return (Double) dictionary.objectForKey("progress");
	}
	
	public void addAction() {
		actions++;
	}
	
	public void addActions(int count) {
		actions += count;
	}

	public void setPublishing() {
		start = System.currentTimeMillis();
		dictionary.setObjectForKey("Publishing...", "message");
		dictionary.setObjectForKey("calculating time remaining", "time");
		dictionary.setObjectForKey("53_16", "image");
		dictionary.setObjectForKey(new Double(0.0), "progress");
		dictionary.removeObjectForKey("photo");
		runLoop.setPublishStatus(dictionary);
	}

	/**
	 * Dropping the photo path makes the controller slide the last thumbnail out.
	 */
	public void setAlbum(Source album) {
		dictionary.removeObjectForKey("photo");
		runLoop.setPublishStatus(dictionary);
	}

	public void setPhoto(Photo photo) {
		dictionary.setObjectForKey(photo.getThumbFile(), "photo");
		runLoop.setPublishStatus(dictionary);
	}

	/**
	 * Estimates by the mean time per completed action. Example: 10 of 40 actions done after 10000
	 * ms gives 1000 ms each, 30 × 1000 = 30000 ms left, and progress 10 × 100.0 / 40 = 25.0. Until
	 * the sixth completion the time text set by setPublishing stays.
	 */
	public void actionCompleted() {
		current++;
		
		long totalDuration = System.currentTimeMillis() - start;
		
		// average time per action in ms
		long actionDuration =  totalDuration / current;
		
		// how many actions until we're finished
		int actionsRemaining = actions - current;
		
		// number of milliseconds
		long remaining = actionsRemaining * actionDuration;
		
		if(current > 5){
			dictionary.setObjectForKey(StringUtils.toTimeRemaining(remaining), "time");
		}
		
		dictionary.setObjectForKey(new Double(current * 100.0 / actions), "progress");
		
		runLoop.setPublishStatus(dictionary);
	}

	public void setCleaning() {
		dictionary.setObjectForKey("Cleaning Up...", "message");
		dictionary.setObjectForKey("129_16", "image");
		dictionary.removeObjectForKey("photo");
		runLoop.setPublishStatus(dictionary);
	}

	public void setFinished() {
		long end = System.currentTimeMillis();
		long duration = end-start;

		// convert from milliseconds to minutes and seconds
		int minutes = (int) ((duration / 1000) / 60);
		// Example: 125000 ms is 125 s, which gives 2 minutes and 5 seconds.
		int seconds = (int) ((duration / 1000) % 60);
		
		Log.log("publish finished in " + minutes + " minutes " + seconds + " seconds");
		
		dictionary.setObjectForKey("Publishing Finished!", "message");
		dictionary.setObjectForKey("will continue shortly", "time");
		dictionary.setObjectForKey("71_16", "image");
		dictionary.setObjectForKey(new Double(100.0), "progress");
		dictionary.removeObjectForKey("photo");
		runLoop.setPublishStatus(dictionary);
	}
	
}
