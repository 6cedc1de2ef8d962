/*
 * A background thread named "wtch" checks one file's last-modified time about once a second and
 * asks the RunLoop to reload the library each time that time changes.
 */
package com.selrorex.util;

import com.selrorex.cocoa.RunLoop;

import java.io.File;

/**
 * FileWatcher
 */
public class FileWatcher extends Thread {

  private File file;
  private long time;

  /**
   * FileWatcher
   */
  public FileWatcher(File f) {
    super("wtch");
    file = f;
    // Taking the baseline here stops the first loop pass from causing a reload. lastModified is 0
    // for a missing file, so deleting or creating the file also counts as a change.
    time = file.lastModified();
  }

  /**
   * run
   */
  public void run() {
    while (true) {

      long curr = file.lastModified();
      if (curr != time) {
        Log.log("file changed: loading library");
        time = curr;
        RunLoop.getInstance().reloadLibrary();
      }

      // throttle
      Utils.pause(1000);
    }
  }

}
