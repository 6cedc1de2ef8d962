/*
 * Runs a photo publish in three phases and shows its progress. load fills in photo details,
 * prepare works out what must change, and publish carries the changes out, each on a worker thread
 * started by the method of the same name. setLibrary must come before load, because load builds
 * the Publisher from the library. prepare and publish reuse that Publisher, so load must come
 * first. Each phase reports back through runLoop callbacks, and setStatus applies every status
 * snapshot to the views, sliding the new photo thumbnail in while the previous one slides out.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSImageView;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSObject;
import com.selrorex.iphoto.Library;
import com.selrorex.iphoto.Photo;
import com.selrorex.iphoto.Source;
import com.selrorex.service.UserLogin;
import com.selrorex.util.ImageCache;
import com.selrorex.util.Log;
import com.selrorex.util.StringUtils;
import com.selrorex.util.ViewFader;
import com.selrorex.util.WorkerThread;

import java.util.Iterator;

/**
 * Drives the load, prepare and publish phases, each on its own worker thread, and mirrors publish
 * progress into the window's views. The prepare and publish phases report completion, or their
 * failure, to runLoop only when they were not cancelled.
 */
public class PublishController extends NSObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * No code in this class assigns these views and buttons, yet prepare and setStatus use them
	 * without null checks, so they must be set before either is called.
	 */
	public NSProgressIndicator publishProgress;
	public NSTextField statusTextField;
	public NSTextField timeRemainingTextField;
	public NSImageView statusImageView;
	public NSImageView currentImageView;
	public NSImageView startImageView;
	public NSImageView activeImageView;
	public NSImageView oldImageView;
	public NSImageView endImageView;
	public NSButton pauseButton;
	public NSButton cancelButton;
	
	/**
	 * Receives the phase-completion callbacks and is handed to the Publisher, whose PublishStatus
	 * sends its snapshots through it.
	 */
	public RunLoop runLoop;
	@SuppressWarnings("unused") public LoginController loginController;
	
	/**
	 * Stored by load and read only when the prepare thread passes it to publisher.prepare.
	 */
	private UserLogin login;
	private Library library;
	private Publisher publisher;
	/**
	 * Thumbnail path last shown, compared in setStatus so the slide runs only when the photo
	 * changes.
	 */
	private String currentPhotoPath;
	private LoadThread loadThread;
	private PrepareThread prepareThread;
	private PublishThread publishThread;

	public void setLibrary(Library lib) {
		library = lib;
	}
	
	/**
	 * Creates a fresh Publisher each time, so any plan from an earlier prepare is discarded; the
	 * thread calls runLoop.photosLoaded only if it was not cancelled.
	 */
	public void load(UserLogin lgn) {
		login = lgn;
		publisher = new Publisher(library, runLoop);
		loadThread = new LoadThread();
		loadThread.start();
	}
	
	/**
	 * Cancelling only sets the flag: the loops check it before each album and photo, so a photo
	 * already loading finishes and the cache is still saved.
	 */
	public void cancelLoad() {
		loadThread.cancel();
	}
	
	/**
	 * Progress, text and thumbnails are cleared before the thread starts so nothing from an
	 * earlier run stays visible.
	 */
	public void prepare() {
		publishProgress.setDoubleValue(0.0);
		statusImageView.setImage(NSImage.imageNamed("53_16"));
        statusTextField.setStringValue("Preparing to Publish...");
        timeRemainingTextField.setStringValue("");
        oldImageView.setImage(null);
		activeImageView.setImage(null);
		currentImageView.setImage(null);

		prepareThread = new PrepareThread();
		prepareThread.start();
	}
	
	public void cancelPrepare() {
		prepareThread.cancel();
	}
	
	/**
	 * Both sets are filled by Publisher.prepareStorage, so these counts are zero until prepare has
	 * run; the upload set also shrinks as publish uploads files.
	 */
	public int getDeleteCount() {
		return publisher.photoKeysToRemove.size();
	}
	
	public int getUploadCount() {
		return publisher.photoKeysToSave.size();
	}
	
	public void publish() {
		publishThread = new PublishThread();
		publishThread.start();
	}
	
	/**
	 * setStatus ignores snapshots while paused, so "Paused" stays visible until resumePublish.
	 */
	public void pausePublish() {
		publishThread.pause();
		statusTextField.setStringValue("Paused");
	}
	/**
	 * Text is set before unpausing so the worker's next snapshot replaces it.
	 */
	public void resumePublish() {
		statusTextField.setStringValue("Resuming...");
		publishThread.unpause();
	}
	
	public void cancelPublish() {
		publishThread.cancel();
	}
	
	/**
	 * Snapshots arriving while paused are dropped completely. When the photo path changes, the new
	 * thumbnail starts at startImageView's frame and slides to the active frame; any image already
	 * active is copied into oldImageView and slides toward endImageView. Example: with A shown, a
	 * snapshot for B moves A out and B in, while a snapshot with no path only moves A out.
	 */
	public void setStatus(PublishStatus status){
		
		if(!publishThread.isPaused()){
			// Repeated snapshots for the same photo skip the animation and only refresh text and
			// progress below.
			if(!StringUtils.equals(status.getPhotoPath(), currentPhotoPath)) {
				currentPhotoPath = status.getPhotoPath();
				
				if(currentPhotoPath != null){
					// The previous slide moved this view, so it is reset to the start frame before
					// every new image.
					currentImageView.setFrame(startImageView.frame());
					currentImageView.setImage(new NSImage(currentPhotoPath, true));
					if (activeImageView.image() != null){
						oldImageView.setFrame(activeImageView.frame());
						oldImageView.setImage(activeImageView.image());
						oldImageView.setHidden(false);
						activeImageView.setHidden(true);
						ViewFader.slide(currentImageView, activeImageView.frame(), oldImageView, endImageView.frame() );
					}else{
						ViewFader.slide(currentImageView, activeImageView.frame(), null, null);
					}
					// The active view ends up holding the new image, which the next path change
					// copies into oldImageView.
					activeImageView.setImage(currentImageView.image());
					activeImageView.setHidden(false);
					currentImageView.setHidden(true);
				}else if (activeImageView.image() != null){
					oldImageView.setFrame(activeImageView.frame());
					oldImageView.setImage(activeImageView.image());
					oldImageView.setHidden(false);
					activeImageView.setHidden(true);
					ViewFader.slide(null, null, oldImageView, endImageView.frame());
				}
			}
		    statusImageView.setImage(status.getImage());
		    statusTextField.setStringValue(status.getMessage());
		    timeRemainingTextField.setStringValue(status.getTimeRemaining());
		    // PublishStatus stores progress as a percentage of counted actions, 0 to 100.
		    publishProgress.setDoubleValue(status.getProgress().doubleValue());
		}
	}
	
	/**
	 * Loads details for each photo enabled in each album, counting cache hits. A failure on one
	 * photo is logged and the loop moves on.
	 */
	private class LoadThread extends WorkerThread {
		public LoadThread(){
			super("load");
		}
		public void run() {
			Log.logln("Loading Photo Details");
			int fromCache = 0, total = 0;
			ImageCache cache = new ImageCache();
			try {
				for(Iterator albumIter = library.sourcesByKey.values().iterator(); albumIter.hasNext() && !isCancelled();){
					Source album = (Source) albumIter.next();				
					for(Iterator photoIter = album.photos.iterator();photoIter.hasNext() && !isCancelled();){
						Photo photo = (Photo) photoIter.next();
						if(photo.isEnabled(album)){
							try {
								// A true result is counted as a cache hit; total counts each photo
								// whose load did not throw.
								if(photo.loadDetails(cache)){
									fromCache++;
								}
								total++;
							} catch (Exception e) {					
								Log.error("Error loading photo details", e);
							} 
						}
					}
				}
				Log.log("Loaded " + fromCache + " of " + total + " photos from cache");
				
				if(isCancelled()){
					Log.log("Loading cancelled");
				}else{
					runLoop.photosLoaded();
				}
			} catch (Exception e) {
				Log.error(e);
			} finally {
				// Saving in finally keeps what was loaded even after a cancel or an error.
				cache.save();
			}
		}
	}
	
	/**
	 * Runs Publisher.prepare. A failure is reported through publishFailed, the same callback the
	 * publish phase uses, unless the phase was cancelled.
	 */
	private class PrepareThread extends WorkerThread {
		public PrepareThread(){
			super("prep");
		}
		public void run() {
			try {
				publisher.prepare(login);
				if(isCancelled()){
					Log.log("prepare cancelled");
				}else{
					runLoop.prepareFinished();
				}
			} catch (Exception e) {
				Log.error(e);
				if(!isCancelled()){
					runLoop.publishFailed();
				}
			}
		}
	}
	
	private class PublishThread extends WorkerThread {
		public PublishThread(){
			super("publ");
		}
		public void run() {
			try{
				// The thread passes itself so Publisher can poll isCancelled between steps;
				// publish returns normally when cancelled, so the check below chooses between the
				// log line and publishFinished.
				publisher.publish(this);
				if(isCancelled()){
					Log.log("publish cancelled");
				}else{
					runLoop.publishFinished();
				}
			} catch (Exception e) {
				Log.error(e);
				if(!isCancelled()){
					runLoop.publishFailed();
				}
			}
		}
	}
	
}
