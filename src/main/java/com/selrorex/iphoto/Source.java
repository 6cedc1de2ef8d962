/*
 * Represents a node in the album tree: the Events folder, an event, a folder, or a regular or
 * smart album. Library fills parent, albums and photos. User settings (enabled, private, comments,
 * theme and the custom-theme flag) live in Prefs keyed by this source's key, so they survive a
 * reload as long as the key stays the same. getProperties gathers these settings plus the enabled
 * photo keys for the digest.
 */
package com.selrorex.iphoto;

import com.selrorex.util.Prefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Source extends Resource {
  private String  key, parentKey, type, name;
  private int     position;
  private String  keyImage;

  /**
   * parent is null for a top-level source; albums holds the child sources moved here by Library.
   */
  public Source   parent;
  public List     albums =  new ArrayList();
  public List     photos =  new ArrayList();

  public Source(String key, String parentKey, String type, String name, int position) {
    this.key       = key;
    this.parentKey = parentKey;
    this.type      = type;
    this.name      = name;
    this.position  = position;
  }

  public Source(String key, String parentKey, String type, String name, int position, String keyImage) {
    this.key       = key;
    this.parentKey = parentKey;
    this.type      = type;
    this.name      = name;
    this.position  = position;
    this.keyImage  = keyImage;
  }

  public String getKey() {
    return key;
  }

  public String getParentKey() {
    return parentKey;
  }

  public boolean isEvent() {
    return type.equals("Event");
  }

  public boolean isFolder() {
    return type.equals("Folder");
  }

  public boolean isEventsFolder() {
    return type.equals("Events");
  }

  public boolean isSmartAlbum() {
    return type.equals("Smart");
  }

  public boolean isAlbum() {
    return type.equals("Regular");
  }

  public String getName() {
    return name;
  }

  public int getPosition() {
    return position;
  }

  /**
   * Follows parent links upward and returns the top-level ancestor, or this source when it has no
   * parent.
   */
  public Source getRoot() {
    return (parent == null) ? this : parent.getRoot();
  }

  public String getComments() {
    return (String) Prefs.objectForKeyInGroup(key, "source-comments");
  }

  public void setComments(String comments) {
    Prefs.setObjectForKeyInGroup(comments, key, "source-comments");
  }

  public String getThemeKey() {
    Theme theme = getTheme();
    return (theme == null) ? null : theme.getKey();
  }

  public Theme getTheme() {
    String key = (String) Prefs.objectForKeyInGroup(getKey(), "source-themes");
    return Themes.getThemeByKey(key);
  }

  public void setTheme(Theme theme) {
    String key = (theme == null) ? null : theme.getKey();
    Prefs.setObjectForKeyInGroup(key, getKey(), "source-themes");
  }

  /**
   * Keeps the order of photos and tests each photo against this source's key, so enablement in
   * another album does not count.
   */
  public List getEnabledPhotos() {
    List list = new ArrayList();
    for (Iterator iter = photos.iterator(); iter.hasNext();) {
      Photo photo = (Photo) iter.next();
      if (photo.isEnabled(this)) {
        list.add(photo);
      }
    }
    return list;
  }

  public boolean hasEnabledPhotos() {
    for (Iterator iter = photos.iterator(); iter.hasNext();) {
      Photo photo = (Photo) iter.next();
      if (photo.isEnabled(this)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Recurses through the children first: a folder counts as enabled whenever any descendant is,
   * even if its own Prefs entry is absent or has been cleared by setEnabled(false).
   */
  public boolean isEnabled() {
    for (Iterator iter = albums.iterator(); iter.hasNext();) {
      Source album = (Source) iter.next();
      if (album.isEnabled()) {
        return true;
      }
    }
    return Prefs.groupContainsKey("enabled-sources", key);
  }

  public void setEnabled(boolean enabled) {
    Prefs.setGroupContainsKey("enabled-sources", enabled, key);
  }

  public boolean useCustomTheme() {
    return Prefs.groupContainsKey("sources-with-custom-themes", key);
  }

  public void setUseCustomTheme(boolean useCustomTheme) {
    Prefs.setGroupContainsKey("sources-with-custom-themes", useCustomTheme, key);
  }

  public boolean isPrivate() {
    return Prefs.groupContainsKey("private-sources", key);
  }

  public void setPrivate(boolean isPrivate) {
    Prefs.setGroupContainsKey("private-sources", isPrivate, key);
  }

  public void selectAll() {
    for (Iterator iter = photos.iterator(); iter.hasNext();) {
      Photo photo = (Photo) iter.next();
      photo.setEnabled(this, true);
    }
  }

  public void selectNone() {
    for (Iterator iter = photos.iterator(); iter.hasNext();) {
      Photo photo = (Photo) iter.next();
      photo.setEnabled(this, false);
    }
  }

  /**
   * item0 is the key photo and item1 to itemN are the enabled photos in order. Because the TreeMap
   * compares keys as strings, eleven items sort as item0, item1, item10, item11, item2 and so on.
   * theme is included only when a custom theme is chosen.
   */
  public SortedMap getProperties() {
    TreeMap props = new TreeMap();
    props.put("parentKey", parentKey);
    props.put("name",      name);
    props.put("comments",  getComments());
    if (useCustomTheme()) {
      props.put("theme",   getThemeKey());
    }
    props.put("type",      type);
    props.put("private",   String.valueOf(isPrivate()));
    props.put("position",  String.valueOf(position));
    List enabled = getEnabledPhotos();
    if (enabled.size() > 0) {
      Photo keyPhoto = getKeyPhoto(enabled);
      props.put("item0", keyPhoto.getKey());
      for (int i=0; i<enabled.size(); i++) {
        Photo photo = (Photo) enabled.get(i);
        props.put("item" + (i + 1), photo.getKey());
      }
    }
    return props;
  }

  public Photo getKeyPhoto() {
    return getKeyPhoto(getEnabledPhotos());
  }

  /**
   * Events follow the eventThumbnail pref: 0 uses the roll's KeyPhotoKey (looked up among all
   * photos, hence the later enabled check), 1 the first enabled photo, 2 the last. Any other
   * source, or an event whose pick is null or not enabled, uses albumThumbnail instead: 0 first, 1
   * last. An empty list gives null.
   */
  public Photo getKeyPhoto(List enabled) {
    Photo photo = null;
    if (enabled.size() > 0) {
      if (isEvent()) {
        switch (Prefs.eventThumbnail()) {
          case 0:  photo = getPhoto(keyImage); break;
          case 1:  photo = (Photo) enabled.get(0); break;
          case 2:  photo = (Photo) enabled.get(enabled.size() - 1); break;
        }
      }
      if (isAlbum() || (photo == null) || !photo.isEnabled(this)) {
        switch (Prefs.albumThumbnail()) {
          case 0:  photo = (Photo) enabled.get(0);
                   break;
          case 1:  photo = (Photo) enabled.get(enabled.size() - 1);
        }
      }
    }
    return photo;
  }

  /**
   * Linear scan returning the first photo whose key matches, or null when none does.
   */
  public Photo getPhoto(String key) {
    for (Iterator iter = photos.iterator(); iter.hasNext();) {
      Photo photo = (Photo) iter.next();
      if (photo.getKey().equals(key)) {
        return photo;
      }
    }
    return null;
  }
}
