/*
 * Works out, then carries out, the differences between the local library, the photo file storage
 * and the remote service. prepare must run first: it collects enabled albums and photos (capped
 * for trial logins), picks files to upload or remove and themes, albums and photos to create,
 * update or delete, and counts every step on the shared PublishStatus. publish then works through
 * those sets in a fixed order: user, themes, albums with their photos, deletions, storage cleanup.
 * It checks the worker thread's cancel flag between steps and removes finished items from the
 * sets.
 */
package com.selrorex.cocoa;

import com.selrorex.iphoto.Library;
import com.selrorex.iphoto.Photo;
import com.selrorex.iphoto.Source;
import com.selrorex.iphoto.Theme;
import com.selrorex.iphoto.Themes;
import com.selrorex.service.SelrorexService;
import com.selrorex.service.UserLogin;
import com.selrorex.storage.Storage;
import com.selrorex.util.Log;
import com.selrorex.util.WorkerThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Publisher {
	
	/**
	 * Once a trial login has this many enabled photos, spaceIsLeft stops further albums and photos
	 * from being enabled.
	 */
	public static final int TRIAL_PHOTO_LIMIT = 50;

    private SelrorexService selrorex;
    private Storage storage;
    private Library library;
    private UserLogin login;
    private PublishStatus status;
    
    /**
     * Keyed by getKey and filled by prepareData; both later prepare steps read them.
     */
    private Map enabledAlbums = new HashMap();
    private Map enabledPhotos = new HashMap();
    /**
     * Public because PublishController reports their sizes.
     */
    public  Set photoKeysToSave = new HashSet();
    public  Set photoKeysToRemove = new HashSet();
    
    /**
     * updateUser comes from the service and is applied first in publish; updateUserPost is set
     * when storage has work and triggers quickUpdateUser at the end.
     */
    private boolean 
    	updateUser = false,
    	updateUserPost = false;
    
    /**
     * The delete sets start null and are replaced by the service's key sets in prepareSelrorex,
     * which then removes every key still present locally.
     */
    private Set 
    	themesToInsert = new HashSet(),
    	themesToUpdate = new HashSet(),
    	themeKeysToDelete = null;
    
    private Set 
    	albumsToInsert = new HashSet(),
    	albumsToUpdate = new HashSet(),
    	albumKeysToDelete = null;
    
    private Set 
    	photosToInsert = new HashSet(),
    	photosToUpdate = new HashSet(),
    	photoKeysToDelete = null;
    
    public Publisher(Library lib, RunLoop loop) {
    	library = lib;
    	status = new PublishStatus(loop);
    }
    
    /**
     * The order matters: prepareData fills the enabled maps that the other two steps read. The
     * final addAction covers the actionCompleted call made right after setPublishing.
     */
    public void prepare(UserLogin lgn) throws Exception {
    	login = lgn;
        storage = new Storage();
        selrorex = new SelrorexService(login);

        prepareData();
        prepareStorage();
        prepareSelrorex();
        
        status.addAction();
    }
    
    public void publish(WorkerThread thread) throws Exception {
    	
    	if(!thread.isCancelled()){
    		status.setPublishing();
    		// Completes the extra action counted at the end of prepare, so progress starts just
    		// above zero.
    		status.actionCompleted();
    		
    		if(updateUser){
    			selrorex.updateUser();
    		}
    	}
    	
    	for(Iterator themeInsertIter = themesToInsert.iterator(); themeInsertIter.hasNext() && !thread.isCancelled(); ){
    		Theme theme = (Theme) themeInsertIter.next();
    		selrorex.create(theme);
    		// Finished themes leave the set, so a later publish on this object does not repeat
    		// them.
    		themeInsertIter.remove();
    		status.actionCompleted();    		
    	}
    	
    	for(Iterator themeUpdateIter = themesToUpdate.iterator(); themeUpdateIter.hasNext() && !thread.isCancelled(); ){
    		Theme theme = (Theme) themeUpdateIter.next();
    		selrorex.update(theme);
    		themeUpdateIter.remove();
    		status.actionCompleted();    		
    	}
    	
    	// Only top-level sources are walked here; sync recurses into child albums.
    	for(Iterator sourceIter = library.sources.iterator(); sourceIter.hasNext() && !thread.isCancelled();){
    		Source source = (Source) sourceIter.next();
    		sync(source, thread);
    	}
    	
    	// The delete key sets stay null until prepareSelrorex assigns them, so this check depends on
    	// prepare having run.
    	if(	!thread.isCancelled() && 
    		!( 	themeKeysToDelete.isEmpty() && 
    			albumKeysToDelete.isEmpty() && 
    			photoKeysToDelete.isEmpty() &&
    			photoKeysToRemove.isEmpty() )){
    		status.setCleaning();
    		cleanSelrorex(thread);
       		cleanStorage(thread);
    	}
    	
    	if(!thread.isCancelled() && updateUserPost){
    		SelrorexService.quickUpdateUser();
    	}
    	
    	if (!thread.isCancelled()){
    		status.setFinished();
    	}
    }
    
    private boolean spaceIsLeft() {
    	// Logins that are not trials are never limited.
    	return !login.isTrial() || enabledPhotos.size() < TRIAL_PHOTO_LIMIT;
    }
    
    private void prepareData() {
    	Iterator sourceIter = library.sources.iterator();
    	while(sourceIter.hasNext()){
        	Source source = (Source) sourceIter.next();
        	prepareAlbum(source);
    	}
    }
    
    /**
     * Child albums are processed before the album's own photos, so under the trial cap their
     * photos take the space first.
     */
    private void prepareAlbum(Source album) {
    	if (album.isEnabled() && spaceIsLeft()){
    		enabledAlbums.put(album.getKey(), album);
    		Iterator albumIter = album.albums.iterator();
    		while (albumIter.hasNext()){
    			Source child = (Source) albumIter.next();
    			prepareAlbum(child);
    		}
    		Iterator photoIter = album.photos.iterator();
    		while(photoIter.hasNext()){
    			Photo photo = (Photo) photoIter.next();
    			// Photos whose details are not loaded stay out of enabledPhotos, so any stored
    			// file for them lands in photoKeysToRemove.
    			if(photo.isEnabled(album) && spaceIsLeft() && photo.detailsLoaded()){
    				enabledPhotos.put(photo.getKey(), photo);
    			}
    		}
    	}
    }

    private void prepareStorage() {
    	// Starts from every stored key and drops the enabled ones, leaving only stored files that
    	// are no longer wanted.
    	photoKeysToRemove.addAll(storage.getKeys());
    	photoKeysToRemove.removeAll(enabledPhotos.keySet());

    	Iterator keys = enabledPhotos.keySet().iterator();
    	while(keys.hasNext()){
    		String key = (String) keys.next();
    		Photo photo = (Photo) enabledPhotos.get(key);
    		// A positive count means storage work is needed; the key is queued and the count added
    		// to the total actions.
    		int count = storage.saveActionCount(photo);
    		if(count > 0) {
    			if(photoKeysToSave.add(key)){
    				status.addActions(count);
    				updateUserPost = true;
    			}
    		}
    	}
    	
    	Iterator removeKeys = photoKeysToRemove.iterator();
    	while(removeKeys.hasNext()){
    		String key = (String) removeKeys.next();
    		int count = storage.removeActionCount(key);
    		if (count > 0){
    			status.addActions(count);
    			updateUserPost = true;
    		}
    	}
    	
    	Log.log("photos to upload: " + photoKeysToSave.size());
    	Log.log("photos to remove: " + photoKeysToRemove.size());
    }
    
    private void prepareSelrorex() {
        Log.log("preparing selrorex service");
    	
    	// The delete sets hold every remote key at first; the loops below remove those that exist
    	// locally.
    	updateUser = selrorex.shouldUpdateUser();
    	
    	themeKeysToDelete = selrorex.getThemeKeys();
    	albumKeysToDelete = selrorex.getSourceKeys(); 
    	photoKeysToDelete = selrorex.getPhotoKeys();
    	
    	for (Iterator themeIter = Themes.getCustomThemes().iterator(); themeIter.hasNext();){
        	Theme theme = (Theme) themeIter.next();
        	if(selrorex.hasTheme(theme)){
        		if(selrorex.themeIsModified(theme)){
        			themesToUpdate.add(theme);
        			status.addAction();
        		}
        	}else{
        		themesToInsert.add(theme);
    			status.addAction();
        	}
        	// Every custom theme's key leaves the delete set, whether or not it changed.
        	themeKeysToDelete.remove(theme.getKey());
        }
    	
		for(Iterator sourceIter = library.sourcesByKey.values().iterator(); sourceIter.hasNext();){
			Source album = (Source) sourceIter.next();
			String albumKey = album.getKey();
			// An event folder is never created or updated as a remote album, and its key stays in
			// albumKeysToDelete, though the next check still processes its photos.
			if(enabledAlbums.keySet().contains(albumKey) && !album.isEventsFolder()){
				if(selrorex.hasSource(album)){
					if(selrorex.sourceIsModified(album)){
						albumsToUpdate.add(album);
		    			status.addAction();
					}
				}else{
					albumsToInsert.add(album);
	    			status.addAction();
				}
				albumKeysToDelete.remove(albumKey);
			}

			if(enabledAlbums.keySet().contains(albumKey)){
				for(Iterator photoIter = album.photos.iterator(); photoIter.hasNext();){
					Photo photo = (Photo) photoIter.next();
					String photoKey = photo.getKey();
					if(enabledPhotos.keySet().contains(photoKey)){
						if(selrorex.hasPhoto(photo)){
							// A photo found in several albums is counted only once, because add
							// returns false for repeats.
							if(selrorex.photoIsModified(photo) && photosToUpdate.add(photo)){
								status.addAction();
							}
						}else if(photosToInsert.add(photo)){
							status.addAction();
						}
						photoKeysToDelete.remove(photoKey);
					}
				}
			}
		}
		
		// only delete items that don't exist locally
		status.addActions(themeKeysToDelete.size());
		status.addActions(albumKeysToDelete.size());
		status.addActions(photoKeysToDelete.size());

    	Log.log("user will update: " + updateUser);

    	Log.log("themes to insert: " + themesToInsert.size());
    	Log.log("themes to update: " + themesToUpdate.size());
    	Log.log("themes to delete: " + themeKeysToDelete.size());

    	Log.log("albums to insert: " + albumsToInsert.size());
    	Log.log("albums to update: " + albumsToUpdate.size());
    	Log.log("albums to delete: " + albumKeysToDelete.size());

    	Log.log("photos to insert: " + photosToInsert.size());
    	Log.log("photos to update: " + photosToUpdate.size());
    	Log.log("photos to delete: " + photoKeysToDelete.size());
    	
    	Log.log("user will update: " + updateUserPost);
	}

	/**
	 * Creates or updates the album node first, then syncs the key photo, then each photo, then
	 * each child album. Because finished work leaves the sets, meeting the key photo again in the
	 * list does nothing.
	 */
	private void sync(Source album, WorkerThread thread) throws Exception {
		if(album.isEnabled()){
			status.setAlbum(album);
			if( albumsToInsert.contains(album) && !thread.isCancelled()){
				selrorex.create(album);
				status.actionCompleted();
    		}else if(albumsToUpdate.contains(album) && !thread.isCancelled()){
    			selrorex.update(album);
				status.actionCompleted();
    		}
    		
    		Photo photo = album.getKeyPhoto();
			sync(album, photo);
			
    		for(Iterator photoIter = album.photos.iterator(); photoIter.hasNext() && !thread.isCancelled(); ){
    			photo = (Photo) photoIter.next();
    			sync(album, photo);
			}
			
    		for(Iterator childIter = album.albums.iterator(); childIter.hasNext() && !thread.isCancelled();){
    			Source child = (Source) childIter.next();
    			sync(child, thread);
    		}
		}
		
	}

	/**
	 * Skipped for photos not enabled in this source. The first album to reach a shared photo
	 * uploads it and writes its node; later albums find the keys already removed.
	 */
	private void sync(Source source, Photo photo) throws Exception {
		if(photo != null && photo.isEnabled(source)){
			//first, make sure the file is uploaded
			if(photoKeysToSave.contains(photo.getKey())){
				status.setPhoto(photo);
				Log.log("uploading photo " + photo.getKey() + "...  ");
				storage.save(photo, status);
				photoKeysToSave.remove(photo.getKey());
			}
			
			// then create the node
    		if(photosToInsert.contains(photo)){
    			selrorex.create(photo);
    			selrorex.update(source);
    			photosToInsert.remove(photo);
    			status.actionCompleted();
    		}else if(photosToUpdate.contains(photo)){
    			selrorex.update(photo);
    			photosToUpdate.remove(photo);
    			status.actionCompleted();
    		}
		}
	}
    
	/**
	 * Deletes remote-only themes, then albums, then photos, completing one action per key.
	 */
	private void cleanSelrorex(WorkerThread thread) throws Exception {
		Log.log("Cleaning selrorex themes");
		for(Iterator themeIter = themeKeysToDelete.iterator(); themeIter.hasNext() && !thread.isCancelled();){
			selrorex.deleteTheme((String)themeIter.next());
			status.actionCompleted();
		}
		Log.log("Cleaning selrorex albums");
		for(Iterator albumIter = albumKeysToDelete.iterator(); albumIter.hasNext() && !thread.isCancelled();){
			selrorex.deleteSource((String)albumIter.next());
			status.actionCompleted();
		}
		Log.log("Cleaning selrorex photos");
		for(Iterator photoIter = photoKeysToDelete.iterator(); photoIter.hasNext() && !thread.isCancelled();){
			selrorex.deleteItem((String)photoIter.next());
			status.actionCompleted();
		}
	}
	
	/**
	 * Unlike the other phases, no actionCompleted call is made here; status is passed to
	 * storage.remove instead.
	 */
	private void cleanStorage(WorkerThread thread) throws Exception {
		Log.logln("Cleaning storage");
		for(Iterator keyIter = photoKeysToRemove.iterator(); keyIter.hasNext() && !thread.isCancelled();){
			storage.remove((String) keyIter.next(), status);
		}
	}

}
