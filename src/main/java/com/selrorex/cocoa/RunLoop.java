package com.selrorex.cocoa;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

/** A utility class to ferry information between worker threads and the main run loop.
  * Worker threads communicate with MainController via the RunLoop class.
  *
  * A worker thread calls a RunLoop method, which sends the matching action to 
  * runLoopProxy to get back to the main thread.  
  **/ 

public class RunLoop extends NSObject { 

  private static final long serialVersionUID = 1L;

  /** We make our own instance, for convenience 
    **/
  
  private static RunLoop instance;
  
  /** Instance accessor method
    **/
  
  public static RunLoop getInstance () { return instance; }
  
  /** Main Controllers
    **/ 
  
  public NSObject runLoopProxy;
  private MainController mainController;
  private LoginController loginController;
  private AlbumsController albumsController;
  private PublishController publishController;
    
  /** Constructor
    **/
  
  public RunLoop () {
    instance = this;
  } 
  
  /** Reload iPhoto library 
    **/ 
  
  public void reloadLibrary () {
    NSSelector selector = new NSSelector("reloadLibrary", new Class [0]);
    NSApplication.sharedApplication().sendActionToTargetFromSender(selector, runLoopProxy, null);
  } 
  
  public synchronized void reloadLibraryCallback () {
    mainController.loadLibrary(null);
  } 
  
  /** Library loaded 
    **/ 

  public void libraryLoaded () {
    Class [] selectorClasses = { Integer.class };
    NSSelector selector = new NSSelector("libraryLoaded", selectorClasses);
    NSApplication.sharedApplication().sendActionToTargetFromSender(selector, runLoopProxy, new Integer(0));
  } 

  public synchronized void libraryLoadedCallback (Integer arg) {
    mainController.libraryLoaded(); 
  } 
  
  /** Callbacks for any worker thread to tell the main thread how publishing is going.  This is ferried to
    * PublishController in the main thread.
    **/
  
  public void setPublishStatus (NSDictionary status) {
    Class [] selectorClass = { NSDictionary.class };
    NSSelector selector = new NSSelector("setPublishStatus", selectorClass);
    NSApplication.sharedApplication().sendActionToTargetFromSender(selector, runLoopProxy, status);   
  } 
  
  public synchronized void setPublishStatusCallback (NSDictionary status) {
    publishController.setStatus(new PublishStatus(status));
  } 
  
  /** Login thread tells main thread it's done
    **/ 
  
  public void loginFinished () {
    NSSelector selector = new NSSelector("loginFinished", new Class [0]);
    NSApplication.sharedApplication().sendActionToTargetFromSender(selector, runLoopProxy, null);
  } 
  
  public synchronized void loginFinishedCallback () {
    mainController.loginFinished();
  } 
  
  /** Photos have been loaded
    **/ 
  
  public void photosLoaded () {
    NSSelector selector = new NSSelector("photosLoaded", new Class [0]);
    NSApplication.sharedApplication().sendActionToTargetFromSender(selector, runLoopProxy, null); 
  } 
  
  public void photosLoadedCallback () {
    mainController.photosLoaded();
  } 
   
  /** PrepareThread tells main thread it's done 
    **/ 
  
  public void prepareFinished () {
    NSSelector selector = new NSSelector("prepareFinished", new Class [0]);
    NSApplication.sharedApplication().sendActionToTargetFromSender(selector, runLoopProxy, null);
  } 
  
  public void prepareFinishedCallback () {
    mainController.prepareFinished();
  } 
  
  /** Publish thread tells main thread it's done
    **/ 
  
  public void publishFinished () {
    NSSelector selector = new NSSelector("publishFinished", new Class [0]);
    NSApplication.sharedApplication().sendActionToTargetFromSender(selector, runLoopProxy, null);   
  } 
  
  public void publishFinishedCallback () {
    mainController.publishFinished();
  } 
  
  /** Prepare or publish thread tells main thread it failed
    **/ 
  
  public void publishFailed () {
    NSSelector selector = new NSSelector("publishFailed", new Class [0]);
    NSApplication.sharedApplication().sendActionToTargetFromSender(selector, runLoopProxy, null);   
  } 
  
  public void publishFailedCallback () {
    mainController.publishFailed();
  } 
  
  /** Resolve an alias with a Cocoa method call.
    **/ 
  
  public String resolveAlias (String path) { 
    NSMutableDictionary paths = new NSMutableDictionary();
    paths.setObjectForKey(path, path);
    Class [] selectorClass = { NSMutableDictionary.class };
    NSSelector selector = new NSSelector("resolveAliases", selectorClass);    
    NSApplication.sharedApplication().sendActionToTargetFromSender(selector, runLoopProxy, paths);
    return (String) paths.objectForKey(path); 
  } 
  
}
