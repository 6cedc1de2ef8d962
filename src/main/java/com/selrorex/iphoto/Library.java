/*
 * Loads an iPhoto library's AlbumData.xml property list into in-memory Photo and Source (album)
 * objects. Loading reads the saved library path and searches it for AlbumData.xml. If none is
 * found, it shows an open-panel sheet, and the sheet's callback saves the chosen path and tries
 * again. Parsing picks a reader from the major number in "Application Version": 2 uses the
 * album-list layout, while any other number reads albums by id, and 7 or higher also reads events.
 * The photosByKey cache ensures each image key yields one Photo shared by every album that lists
 * it.
 */
package com.selrorex.iphoto;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSOpenPanel;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSPathUtilities;
import com.apple.cocoa.foundation.NSPropertyListSerialization;
import com.apple.cocoa.foundation.NSSelector;
import com.selrorex.cocoa.WindowController;
import com.selrorex.util.Iso8601;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;
import com.selrorex.util.StringUtils;
import com.selrorex.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Library {
  private File             albumData;
  private String           version;
  /**
   * Set true at the start of each load attempt and cleared only after readLibrary finishes, so it
   * stays true while the sheet is open or if parsing throws.
   */
  private boolean          loading;

  public  List             photos         = new ArrayList();
  /**
   * Filled together with photos, which keeps the same Photo objects in first-seen order.
   */
  public  Map              photosByKey    = new HashMap();
  public  List             sources        = new ArrayList();
  /**
   * Holds every source, including nested albums that readDictionary4 later removes from sources;
   * for version-2 libraries it is keyed by album name, not by the Source key.
   */
  public  Map              sourcesByKey   = new HashMap();

  public Library() throws Exception {
    loadLibrary();
  }

  public File getFile() {
    return albumData;
  }

  private void loadLibrary() throws Exception {
    loading    = true;
    // Standardizing expands a leading tilde and removes redundant path parts before the file
    // search.
    String path = NSPathUtilities.stringByStandardizingPath(Prefs.library());
    albumData   = findAlbumData(new File(path));
    if (albumData != null) {
      readLibrary(albumData);
    } else {
      Utils.pause(1000);
      // findLibrary returns as soon as the sheet starts, so the constructor can finish with empty
      // collections and isLoading() still true; loading resumes in foundLibrary.
      findLibrary();
    }
  }

  /**
   * Has the sheet-callback shape (window, code, info) and terminates the application with the
   * window as sender.
   */
  public void quit(NSWindow window, int code, Object info) {
    NSApplication.sharedApplication().terminate(window);
  }

  public void findLibrary() {
    String message = "Your photo library could not be found. Please find your iPhoto Library.";
    NSOpenPanel panel = NSOpenPanel.openPanel();
    panel.setAllowsMultipleSelection(false);
    panel.setCanChooseDirectories(true);
    panel.setCanChooseFiles(true);
    panel.setResolvesAliases(true);
    panel.setMessage(message);
    NSWindow window = WindowController.getInstance().getMainWindow();
    // The parameter types must match foundLibrary(NSOpenPanel, int, Object) exactly, or the sheet
    // will not find its callback.
    NSSelector didEnd = new NSSelector("foundLibrary", new Class[] {
      NSOpenPanel.class,
      int.class,
      Object.class
    });
    // With null directory, file and types, any file or folder may be picked; the callback gets
    // this object and a null context.
    panel.beginSheetForDirectory(null, null, null, window, this, didEnd, null);
  }

  /**
   * On OK (returnCode 1) the choice is saved; on cancel the old path is kept, so loadLibrary
   * retries it and shows the panel again if it is still not found.
   */
  public void foundLibrary(NSOpenPanel sheet, int returnCode, Object contextInfo) throws Exception {
    sheet.orderOut(null);
    if (returnCode == 1) {
      Prefs.setLibrary(sheet.filename());
    }
    loadLibrary();
  }

  /**
   * Depth-first search that returns the first AlbumData.xml in listFiles order; a path naming the
   * file itself returns at once, and the null check covers directories that cannot be listed.
   */
  private File findAlbumData(File file) {
    if (file.isFile() && file.getName().equals("AlbumData.xml")) {
      return file;
    }
    if (file.isDirectory()) {
      File files[] = file.listFiles();
      for (int i=0; files != null && i<files.length; i++) {
        File data = findAlbumData(files[i]);
        if (data != null) {
          return data;
        }
      }
    }
    return null;
  }

  private void readLibrary(File file) throws Exception {
    Date start = new Date();
    Log.log("reading iphoto library...");
    // Cocoa objects made while parsing belong to this pool, and popping it in finally releases
    // them even when readData throws.
    int pool = NSAutoreleasePool.push();
    try {
      readData(file);
    } finally {
      NSAutoreleasePool.pop(pool);
    }
    Date end = new Date();
    Log.log("finished reading library:  " + (end.getTime() - start.getTime()) + "ms");
    loading = false;
  }

  public String getVersion() {
    return version;
  }

  public boolean isLoading() {
    return loading;
  }

  /**
   * Walks sourcesByKey rather than sources, so nested albums and events count as well.
   */
  public boolean photosAreEnabled() {
    for (Iterator iter = sourcesByKey.keySet().iterator(); iter.hasNext();) {
      String key = (String) iter.next();
      Source source = (Source) sourcesByKey.get(key);
      if (source.isEnabled() && source.hasEnabledPhotos()) {
        return true;
      }
    }
    return false;
  }

  private void readData(File file) throws Exception {
    NSData data = new NSData(file);
    int opt = 0;
    // The format array is an in/out argument, and the error array receives the parser's message
    // when parsing fails.
    int format[]  = { NSPropertyListSerialization.PropertyListXMLFormat };
    String error[] = { null };
    NSDictionary dict = (NSDictionary) NSPropertyListSerialization.propertyListFromData(data, opt, format, error);
    if (dict == null) {
      throw new Exception(error[0]);
    }
    readDictionary(dict);
  }

  private void readDictionary(NSDictionary plist) {
    version = Utils.toString(plist.objectForKey("Application Version"));
    // The version must contain a dot; for "7.1.5 (378)" the major number is 7.
    int major = Integer.parseInt(version.substring(0, version.indexOf('.')));
    if (major == 2) {
      Log.log("reading dictionary version 2:  " + version);
      readDictionary2(plist);
    } else {
      Log.log("reading dictionary version 4:  " + version);
      // Any major number other than 2 takes this path, and events are read only when it is 7 or
      // above.
      readDictionary4(plist, (major >= 7));
    }
    // Trimmed after the readers run, so "7.1.5 (378)" becomes "7.1.5"; the value must contain a
    // space.
    version = version.substring(0, version.indexOf(' '));
  }

  private void readDictionary4(NSDictionary plist, boolean readEvents) {
    NSDictionary masterImageDict = (NSDictionary) plist.objectForKey("Master Image List");
    if (readEvents) {
      // The Events root goes into sourcesByKey first, so the first roll gets position 1.
      Source rolls = new Source("Events", null, "Events", "Events", 0);
      sources.add(rolls);
      sourcesByKey.put("Events", rolls);
      NSArray rollList = (NSArray) plist.objectForKey("List of Rolls");
      readRolls(masterImageDict, rollList, rolls);
    }
    NSArray albumList = (NSArray) plist.objectForKey("List of Albums");
    readAlbums(masterImageDict, albumList);
    // Moves each source whose parent key resolves under that parent; iter.remove keeps the
    // iteration valid and leaves only top-level sources in the list. Rolls are never in sources,
    // so they stay only under Events.
    for (Iterator iter = sources.iterator(); iter.hasNext();) {
      Source album  = (Source) iter.next();
      Source parent = (Source) sourcesByKey.get(album.getParentKey());
      if (parent != null) {
        album.parent = parent;
        parent.albums.add(album);
        iter.remove();
      }
    }
  }

  private void readRolls(NSDictionary masterImages, NSArray rollList, Source rolls) {
    for (Enumeration rollListEnum = rollList.objectEnumerator(); rollListEnum.hasMoreElements();) {
      NSDictionary albumDict = (NSDictionary) rollListEnum.nextElement();
      String key = Utils.toString(albumDict.objectForKey("RollID"));
      String name = Utils.toString(albumDict.objectForKey("RollName"));
      String keyImage = Utils.toString(albumDict.objectForKey("KeyPhotoKey"));
      // Position is the map size before insertion, so events and albums share one increasing
      // sequence.
      Source album = new Source(key, null, "Event", name, sourcesByKey.size(), keyImage);
      rolls.albums.add(album);
      sourcesByKey.put(key, album);
      for (Enumeration keyListEnum = ((NSArray) albumDict.objectForKey("KeyList")).objectEnumerator(); keyListEnum.hasMoreElements();) {
        String imageKey = (String) keyListEnum.nextElement();
        addPhotoToAlbum(masterImages, imageKey, album);
      }
    }
  }

  private void readAlbums(NSDictionary masterImages, NSArray albumList) {
    for (Enumeration albumListEnum = albumList.objectEnumerator(); albumListEnum.hasMoreElements();) {
      NSDictionary albumDict = (NSDictionary) albumListEnum.nextElement();
      String key    = Utils.toString(albumDict.objectForKey("AlbumId"));
      String type   = Utils.toString(albumDict.objectForKey("Album Type"));
      String name   = Utils.toString(albumDict.objectForKey("AlbumName"));
      String parentKey = Utils.toString(albumDict.objectForKey("Parent"));
      // Other album types are skipped entirely; folders are kept for nesting but list no photos of
      // their own.
      if (Utils.hasMatch(type, "Folder", "Regular", "Smart")) {
        Source album = new Source(key, parentKey, type, name, sourcesByKey.size());
        sources.add(album);
        sourcesByKey.put(key, album);
        if (Utils.hasMatch(type, "Regular", "Smart")) {
          for (Enumeration keyListEnum = ((NSArray) albumDict.objectForKey("KeyList")).objectEnumerator(); keyListEnum.hasMoreElements();) {
            String imageKey = (String) keyListEnum.nextElement();
            addPhotoToAlbum(masterImages, imageKey, album);
          }
        }
      }
    }
  }

  /**
   * Only MediaType "Image" entries become Photos; other media are not cached, so they are looked
   * up again each time they appear and are never added to an album.
   */
  private void addPhotoToAlbum(NSDictionary images, String imageKey, Source album) {
    Photo photo = (Photo) photosByKey.get(imageKey);
    if (photo == null) {
      NSDictionary imageDict = (NSDictionary) images.objectForKey(imageKey);
      String imageType = (String) imageDict.objectForKey("MediaType");
      if (StringUtils.equals(imageType, "Image")) {
        String file  = Utils.toString(imageDict.objectForKey("ImagePath"));
        String thumbFile = Utils.toString(imageDict.objectForKey("ThumbPath"));
        String title = Utils.toString(imageDict.objectForKey("Caption"));
        String comments = Utils.toString(imageDict.objectForKey("Comment"));
        Date   date = Utils.timerIntervalToDate(imageDict.objectForKey("DateAsTimerInterval"));
        photo = new Photo(imageKey, file, thumbFile, title, comments, date);
        photosByKey.put(imageKey, photo);
        photos.add(photo);
      }
    }
    if (photo != null) {
      album.photos.add(photo);
    }
  }

  private void readDictionary2(NSDictionary plist) {
    // Version-2 positions start at 1 and count only the albums that are kept.
    int position = 1;
    NSDictionary masterImageDict = (NSDictionary) plist.objectForKey("Master Image List");
    NSArray albumList = (NSArray) plist.objectForKey("List of Albums");
    for (Enumeration albumListEnum = albumList.objectEnumerator(); albumListEnum.hasMoreElements();) {
      NSDictionary albumDict = (NSDictionary) albumListEnum.nextElement();
      String name = (String) albumDict.objectForKey("AlbumName");
      // The built-in "Photo Library" and "Last Import" lists are skipped.
      if (Utils.hasMatch(name, "Photo Library", "Last Import")) {
        continue;
      }
      // The key is the name's hash, but the map below uses the name, so a later album with the
      // same name replaces the earlier one in sourcesByKey while both stay in sources.
      String key = String.valueOf(name.hashCode());
      Source source = new Source(key, null, "Regular", name, position++);
      sources.add(source);
      sourcesByKey.put(name, source);
      NSArray keyList = (NSArray) albumDict.objectForKey("KeyList");
      for (Enumeration keyListEnum = keyList.objectEnumerator(); keyListEnum.hasMoreElements();) {
        String imageKey = (String) keyListEnum.nextElement();
        Photo photo = (Photo) photosByKey.get(imageKey);
        if (photo == null) {
          NSDictionary imageDict = (NSDictionary) masterImageDict.objectForKey(imageKey);
          String file  = Utils.toString(imageDict.objectForKey("ImagePath"));
          String thumbFile = Utils.toString(imageDict.objectForKey("ThumbPath"));
          String title = Utils.toString(imageDict.objectForKey("Caption"));
          String comments = Utils.toString(imageDict.objectForKey("Comment"));
          Date   date = getIsoDate(imageDict.objectForKey("Date"));
          photo = new Photo(imageKey, file, thumbFile, title, comments, date);
          photosByKey.put(imageKey, photo);
          photos.add(photo);
        }
        if (photo != null) {
          source.photos.add(photo);
        }
      }
    }
  }

  /**
   * Returns null both when the date is absent and when it cannot be parsed as ISO 8601.
   */
  private Date getIsoDate(Object date) {
    try {
      return (date == null) ? null : Iso8601.parse((String) date);
    } catch (Exception e) {
      return null;
    }
  }
}
