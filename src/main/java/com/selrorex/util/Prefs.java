package com.selrorex.util;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPathUtilities;
import com.apple.cocoa.foundation.NSPropertyListSerialization;
import com.apple.cocoa.foundation.NSSize;
import com.selrorex.iphoto.Library;
import com.selrorex.iphoto.Source;

import java.io.File;
import java.util.Date;

/**
 * Prefs
 */
public class Prefs {

  /**
   * Tilde is expanded by NSPathUtilities in getFile, as in Cache.
   */
  private static final String path = "~/Library/Preferences/com.selrorex.Selrorex.plist";

  private static final String LIBRARY           = "library";
  private static final String WARN_DELETING     = "warnWhenDeleting";
  private static final String EXPAND_OUTLINE    = "expandOutline";
  private static final String THEME_EDITOR      = "themeEditorEnabled";
  private static final String ALBUM_THUMBNAIL   = "albumThumbnail";
  private static final String EVENT_THUMBNAIL   = "eventThumbnail";
  private static final String THUMBNAIL_COUNT   = "thumbnailCount";
  private static final String JPEG_QUALITY      = "jpegQuality";
  private static final String IGNORE_FOLDERS    = "ignoreFoldersWhenPublishing";
  private static final String USE_MARKDOWN      = "useMarkdown";
  private static final String USERNAME          = "username";
  private static final String PASSWORD          = "password";
  private static final String EMAIL             = "email";
  private static final String SIGNATURE         = "signature";
  private static final String UACCT             = "uacct";
  private static final String SITE_TITLE        = "siteTitle";
  private static final String SITE_SUBTITLE     = "siteSubtitle";
  private static final String SITE_DESCRIPTION  = "siteDescription";
  private static final String SITE_THEME        = "siteTheme";
  private static final String LAST_PUBLISHED    = "lastPublished";
  private static final String STORAGE           = "storage";
  private static final String PHOTO_DRAWER_SIZE = "photoDrawerSize";

  private static Prefs instance;

  /**
   * Kept in memory only. Nothing reads it back.
   */
  private static boolean publishing = false;

  /**
   * Every value is a property list type, so the whole dictionary can be written as it is. Groups
   * are dictionaries stored under their group name.
   */
  private NSMutableDictionary prefs;

  /**
   * instance
   */
  public static synchronized Prefs instance() {
    // Read from disk on first use only. Later changes live in memory until save().
    if (instance == null) {
      instance = new Prefs();
    }
    return instance;
  }

  /**
   * Prefs
   */
  private Prefs() {
    prefs = read();
  }

  /**
   * read
   */
  private static NSMutableDictionary read() {
    File file = getFile();
    if ((file.exists()) && (file.canRead())) {
      int pool = NSAutoreleasePool.push();
      try {
        NSData data = new NSData(file);
        int opt = 1; // mutable containers, so groups read back can be changed
        int[] format = new int[] { NSPropertyListSerialization.PropertyListBinaryFormat };
        String[] err = new String[] { null };
        NSMutableDictionary dict = (NSMutableDictionary)NSPropertyListSerialization.propertyListFromData(data, opt, format, err);
        // Data that does not parse leaves the defaults in place.
        if (dict != null) {
          return dict;
        }
        Log.warning("Error reading preferences "+ file +": "+ err[0]);
      }
      finally {
        NSAutoreleasePool.pop(pool);
      }
    }
    return new NSMutableDictionary();
  }

  /**
   * save
   */
  public synchronized void save() {
    File file = getFile();
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }

    int pool = NSAutoreleasePool.push();
    try {
      // convert to binary plist and write atomically
      int format = NSPropertyListSerialization.PropertyListBinaryFormat;
      String[] err = new String[] { null };
      NSData data = NSPropertyListSerialization.dataFromPropertyList(prefs, format, err);
      if ((data == null) || (!data.writeToURL(file.toURL(), true))) {
        Log.error("Failed to write "+ file +": "+ StringUtils.join(err, ", "), null);
      }
    }
    catch (Exception e) {
      Log.error("Error saving preferences", e);
    }
    finally {
      NSAutoreleasePool.pop(pool);
    }
  }

  /**
   * update - records the folder of the library just loaded
   */
  public void update(Library library) {
    // Example: .../Pictures/iPhoto Library/AlbumData.xml stores .../Pictures/iPhoto Library.
    setLibrary(library.getFile().getParent());
  }

  //
  // Settings read from the system properties
  //

  /**
   * server - base URL of the service, e.g. -Dselrorex.server=http://localhost:8080
   */
  public static String server() {
    return System.getProperty("selrorex.server", "http://api.selrorex.com");
  }

  /**
   * domain - domain under which the galleries live
   */
  public static String domain() {
    return System.getProperty("selrorex.domain", "selrorex.com");
  }

  //
  // Static settings
  //

  /**
   * library
   */
  public static String library() {
    return instance().getString(LIBRARY, "~/Pictures/iPhoto Library");
  }

  /**
   * setLibrary
   */
  public static void setLibrary(String library) {
    instance().set(LIBRARY, library);
  }

  /**
   * expandOutline
   */
  public static boolean expandOutline() {
    return instance().getBoolean(EXPAND_OUTLINE, true);
  }

  /**
   * themeEditorEnabled
   */
  public static boolean themeEditorEnabled() {
    return instance().getBoolean(THEME_EDITOR, false);
  }

  /**
   * albumThumbnail - 0 first enabled photo, 1 last
   */
  public static int albumThumbnail() {
    return instance().getInt(ALBUM_THUMBNAIL, 0);
  }

  /**
   * eventThumbnail - 0 the event's key photo, 1 first enabled photo, 2 last
   */
  public static int eventThumbnail() {
    return instance().getInt(EVENT_THUMBNAIL, 0);
  }

  /**
   * thumbnailCount
   */
  public static int thumbnailCount() {
    return instance().getInt(THUMBNAIL_COUNT, 0);
  }

  /**
   * setPublishing
   */
  public static void setPublishing(boolean publishing) {
    Prefs.publishing = publishing;
  }

  /**
   * photoDrawerSize - null until a size is saved
   */
  public static NSSize photoDrawerSize() {
    NSDictionary size = (NSDictionary)instance().get(PHOTO_DRAWER_SIZE);
    if (size == null) {
      return null;
    }
    float width = ((Number)size.objectForKey("width")).floatValue();
    float height = ((Number)size.objectForKey("height")).floatValue();
    return new NSSize(width, height);
  }

  /**
   * setPhotoDrawerSize
   */
  public static void setPhotoDrawerSize(NSSize size) {
    // Kept as a dictionary of two numbers, which a property list can hold.
    NSMutableDictionary dict = new NSMutableDictionary();
    dict.setObjectForKey(new Double(size.width()), "width");
    dict.setObjectForKey(new Double(size.height()), "height");
    instance().set(PHOTO_DRAWER_SIZE, dict);
  }

  //
  // Groups
  //

  /**
   * objectForKeyInGroup
   */
  public static synchronized Object objectForKeyInGroup(String key, String group) {
    NSDictionary dict = (NSDictionary)instance().get(group);
    return (dict == null) ? null : dict.objectForKey(key);
  }

  /**
   * setObjectForKeyInGroup - a null value removes the key
   */
  public static synchronized void setObjectForKeyInGroup(Object value, String key, String group) {
    NSMutableDictionary dict = (NSMutableDictionary)instance().get(group);
    if (dict == null) {
      dict = new NSMutableDictionary();
      instance().set(group, dict);
    }
    if (value == null) {
      dict.removeObjectForKey(key);
    }
    else {
      dict.setObjectForKey(value, key);
    }
  }

  /**
   * keysInGroup - empty for a group never set
   */
  public static synchronized NSArray keysInGroup(String group) {
    NSDictionary dict = (NSDictionary)instance().get(group);
    return (dict == null) ? new NSArray(new Object[0]) : dict.allKeys();
  }

  /**
   * nextKeyInGroup
   */
  public static synchronized String nextKeyInGroup(String group, String prefix) {
    // The smallest free number from 1 up, e.g. "custom.3" when "custom.1" and "custom.2" are taken.
    int i = 1;
    while (groupContainsKey(group, prefix + i)) {
      i++;
    }
    return prefix + i;
  }

  /**
   * groupContainsKey
   */
  public static synchronized boolean groupContainsKey(String group, String key) {
    return (objectForKeyInGroup(key, group) != null);
  }

  /**
   * setGroupContainsKey
   */
  public static synchronized void setGroupContainsKey(String group, boolean contains, String key) {
    setObjectForKeyInGroup((contains ? Boolean.TRUE : null), key, group);
  }

  //
  // Account
  //

  /**
   * username - empty until an account exists
   */
  public String username() {
    return getString(USERNAME, "");
  }

  /**
   * setUsername
   */
  public void setUsername(String username) {
    set(USERNAME, username);
  }

  /**
   * password
   */
  public String password() {
    return getString(PASSWORD, null);
  }

  /**
   * setPassword
   */
  public void setPassword(String password) {
    set(PASSWORD, password);
  }

  /**
   * email
   */
  public String email() {
    return getString(EMAIL, null);
  }

  /**
   * setEmail
   */
  public void setEmail(String email) {
    set(EMAIL, email);
  }

  /**
   * setSignature
   */
  public void setSignature(String signature) {
    set(SIGNATURE, signature);
  }

  /**
   * uacct
   */
  public String uacct() {
    return getString(UACCT, null);
  }

  /**
   * visitUrl - the gallery's address, null while there is no account
   */
  public String visitUrl() {
    String username = username();
    if (!StringUtils.hasContent(username)) {
      return null;
    }
    // Example: user "Alice" gives http://alice.selrorex.com/
    return "http://"+ username.toLowerCase() +"."+ domain() +"/";
  }

  /**
   * visitUrl - the album's address in the gallery, null while there is no account
   */
  public String visitUrl(Source album) {
    String url = visitUrl();
    return (url == null) ? null : url +"album/"+ album.getKey();
  }

  //
  // Gallery
  //

  /**
   * siteTitle
   */
  public String siteTitle() {
    // Empty rather than null, because the title is URL-encoded as a mail subject.
    return getString(SITE_TITLE, "");
  }

  /**
   * setSiteTitle
   */
  public void setSiteTitle(String title) {
    set(SITE_TITLE, title);
  }

  /**
   * siteSubtitle
   */
  public String siteSubtitle() {
    return getString(SITE_SUBTITLE, null);
  }

  /**
   * siteDescription
   */
  public String siteDescription() {
    return getString(SITE_DESCRIPTION, null);
  }

  /**
   * siteTheme - a theme key, null for the default theme
   */
  public String siteTheme() {
    return getString(SITE_THEME, null);
  }

  /**
   * setSiteTheme
   */
  public void setSiteTheme(String key) {
    set(SITE_THEME, key);
  }

  //
  // Publishing
  //

  /**
   * warnWhenDeleting
   */
  public boolean warnWhenDeleting() {
    return getBoolean(WARN_DELETING, true);
  }

  /**
   * jpegQuality - a sips formatOptions value
   */
  public String jpegQuality() {
    return getString(JPEG_QUALITY, "high");
  }

  /**
   * ignoreFoldersWhenPublishing
   */
  public boolean ignoreFoldersWhenPublishing() {
    return getBoolean(IGNORE_FOLDERS, false);
  }

  /**
   * useMarkdown
   */
  public boolean useMarkdown() {
    return getBoolean(USE_MARKDOWN, false);
  }

  /**
   * lastPublished - null until the first publish finishes
   */
  public Date lastPublished() {
    return (Date)get(LAST_PUBLISHED);
  }

  /**
   * setLastPublished
   */
  public void setLastPublished() {
    set(LAST_PUBLISHED, new Date());
  }

  /**
   * storage - bytes stored
   */
  public long storage() {
    Number storage = (Number)get(STORAGE);
    return (storage == null) ? 0 : storage.longValue();
  }

  /**
   * setStorage
   */
  public void setStorage(long storage) {
    set(STORAGE, new Long(storage));
  }

  //
  // Implementation
  //

  /**
   * get
   */
  private Object get(String key) {
    return prefs.objectForKey(key);
  }

  /**
   * set - a null value removes the key, so the default applies again
   */
  private void set(String key, Object value) {
    if (value == null) {
      prefs.removeObjectForKey(key);
    }
    else {
      prefs.setObjectForKey(value, key);
    }
  }

  /**
   * getString
   */
  private String getString(String key, String def) {
    Object value = get(key);
    return (value == null) ? def : value.toString();
  }

  /**
   * getBoolean
   */
  private boolean getBoolean(String key, boolean def) {
    Object value = get(key);
    return (value == null) ? def : ((Boolean)value).booleanValue();
  }

  /**
   * getInt
   */
  private int getInt(String key, int def) {
    // Numbers come back from a binary plist as Long, so they are read through Number.
    Object value = get(key);
    return (value == null) ? def : ((Number)value).intValue();
  }

  /**
   * getFile
   */
  private static File getFile() {
    return new File(NSPathUtilities.stringByStandardizingPath(path));
  }

}
