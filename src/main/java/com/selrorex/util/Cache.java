/*
 * Stores string key/value caches as binary property-list files in a per-user folder, using the
 * Cocoa Java bridge for serialization. Every public operation turns a cache name into a file path
 * through getFile, so the five name constants pick the files that empty deletes. Reading goes
 * through readCache, which returns null when the file is missing or unreadable, and then copies
 * the dictionary into java.util.Properties. Writing does the same in reverse: Properties become an
 * NSMutableDictionary, which the dictionary overload serializes and writes, creating the parent
 * folders if needed.
 */
package com.selrorex.util;

import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPathUtilities;
import com.apple.cocoa.foundation.NSPropertyListSerialization;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Cache
 */
public class Cache {

  private static final String base = "~/Library/Application Support/Selrorex";

  public static final String STORAGE = "Storage";
  public static final String IMAGE   = "Image";
  public static final String THEME   = "Theme";
  public static final String SOURCE  = "Source";
  public static final String ITEM    = "Item";

  /**
   * empty
   */
  public static void empty() {
    // Deletes the five named files one by one, and a missing file is simply skipped because
    // File.delete returns false without throwing.
    getFile(STORAGE).delete();
    getFile(IMAGE).delete();
    getFile(THEME).delete();
    getFile(SOURCE).delete();
    getFile(ITEM).delete();
  }

  /**
   * read
   */
  public static Properties read(String name) {
    // Any failure, including a dictionary value that is not a String and so fails the cast, is
    // logged and turns into a null result.
    try {

      // read file into map
      NSDictionary dict = readCache(name);
      if (dict == null) {
        return null;
      }

      // convert map to properties
      Properties cache = new Properties();
      // The result is a new Properties filled only from the file, while the two-argument overload
      // merges into the caller's object instead.
      Enumeration keys = dict.keyEnumerator();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement().toString();
        cache.setProperty(key, (String)dict.objectForKey(key));
      }

      return cache;
    }
    catch (Exception e) {
      Log.error("Error reading '"+ name +"' cache", e);
    }
    return null;
  }

  /**
   * read
   */
  public static boolean read(String name, Properties cache) {
    // Entries from the file are added to the caller's Properties, overwriting equal keys and
    // keeping the rest; a true result means the file was read and merged.
    try {

      // read file into map
      NSDictionary dict = readCache(name);
      if (dict == null) {
        return false;
      }

      // copy contents to cache
      Enumeration keys = dict.keyEnumerator();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement().toString();
        cache.setProperty(key, (String)dict.objectForKey(key));
      }

      return true;
    }
    catch (Exception e) {
      Log.error("Error reading '"+ name +"' cache", e);
    }
    return false;
  }

  /**
   * readCache
   */
  private static NSDictionary readCache(String name) {
    File file = getFile(name);
    // A missing or unreadable file returns null, which both read overloads treat as "no cache".
    if ((file.exists()) && (file.canRead())) {

      // Cocoa objects created here are released when the pool is popped in the finally block, even
      // if parsing throws.
      int pool = NSAutoreleasePool.push();
      try {

        // read list into dictionary
        NSData data = new NSData(file);
        int opt = 0; // immutable
        // The single-element arrays let the bridge call hand the format and any error text back to
        // the caller.
        int[] format = new int[] { NSPropertyListSerialization.PropertyListBinaryFormat };
        String[] err = new String[] { null };
        return (NSDictionary)NSPropertyListSerialization.propertyListFromData(data, opt, format, err);
      }
      finally {
        NSAutoreleasePool.pop(pool);
      }
    }
    return null;
  }

  /**
   * write
   */
  public static void write(String name, Properties cache) throws IOException {
    Log.log("writing "+ cache.size() +" keys to cache");

    // convert to map
    NSMutableDictionary dict = new NSMutableDictionary();
    Enumeration keys = cache.keys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement().toString();
      dict.setObjectForKey(cache.getProperty(key), key);
    }

    write(name, dict);
  }

  /**
   * write
   */
  public static void write(String name, NSDictionary dict) throws IOException {
    File file = getFile(name);
    // Creates the user folder on first write so that the file can be written into it.
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }

    int pool = NSAutoreleasePool.push();
    try {
      // convert to binary plist
      int format = NSPropertyListSerialization.PropertyListBinaryFormat;
      String[] err = new String[] { null };
      NSData data = NSPropertyListSerialization.dataFromPropertyList(dict, format, err);
      // Failure to serialize or to write raises an IOException carrying the error strings joined
      // with ", ".
      if ((data == null) || (!data.writeToURL(file.toURL(), true))) {
        String error = StringUtils.join(err, ", ");
        throw new IOException("Failed to write "+ file +": "+ error);
      }
    }
    finally {
      NSAutoreleasePool.pop(pool);
    }
  }

  /**
   * getFile
   */
  private static File getFile(String name) {
    // Lowercasing the user name keeps one cache directory per user whatever the case. Example:
    // name "Image" gives .../Selrorex/<username>/Image.plist.
    String path = base +"/"+ Prefs.instance().username().toLowerCase() +"/"+ name +".plist";
    return new File(NSPathUtilities.stringByStandardizingPath(path));
  }

}
