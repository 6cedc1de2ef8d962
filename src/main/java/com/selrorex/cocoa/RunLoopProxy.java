package com.selrorex.cocoa;

import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/** The object behind RunLoop.runLoopProxy. Worker threads send it RunLoop's actions, and it
  * performs the matching callback of RunLoop on the main run loop, the one it was made on.
  **/

public class RunLoopProxy extends NSObject {

  private static final long serialVersionUID = 1L;

  private NSRunLoop mainRunLoop = NSRunLoop.currentRunLoop();

  public void reloadLibrary () {
    perform("reloadLibraryCallback", null);
  }

  public void libraryLoaded (Integer arg) {
    perform("libraryLoadedCallback", arg);
  }

  /** The worker goes on changing its status, so the callback gets a copy.
    **/

  public void setPublishStatus (NSDictionary status) {
    perform("setPublishStatusCallback", new NSDictionary(status));
  }

  public void loginFinished () {
    perform("loginFinishedCallback", null);
  }

  public void photosLoaded () {
    perform("photosLoadedCallback", null);
  }

  public void prepareFinished () {
    perform("prepareFinishedCallback", null);
  }

  public void publishFinished () {
    perform("publishFinishedCallback", null);
  }

  public void publishFailed () {
    perform("publishFailedCallback", null);
  }

  /** Answered at once: each path becomes the file it leads to (on this system, through
    * symbolic links).
    **/

  public void resolveAliases (NSMutableDictionary paths) throws IOException {
    for (Enumeration keys = paths.keyEnumerator(); keys.hasMoreElements(); ) {
      String path = (String) keys.nextElement();
      paths.setObjectForKey(new File(path).getCanonicalPath(), path);
    }
  }

  private void perform (String callback, Object arg) {
    Class [] types = (arg == null) ? new Class [0] : new Class [] { arg.getClass() };
    mainRunLoop.performSelectorWithOrder(new NSSelector(callback, types), RunLoop.getInstance(), arg, 0, null);
  }

}
