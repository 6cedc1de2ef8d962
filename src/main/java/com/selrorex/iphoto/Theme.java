/*
 * Represents a display theme, either built-in, with its key and name fixed by the public
 * constructor, or custom, with only a key and its name, CSS and base theme kept in Prefs groups
 * keyed by that key. assertCustom makes every custom-only operation throw
 * UnsupportedOperationException on a built-in theme. getCustomThemes rebuilds custom themes from
 * the keys of the "custom-themes" group, and createCustom takes the next "custom." key and writes
 * the name into that same group. Themes sort by name.
 */
package com.selrorex.iphoto;

import com.apple.cocoa.application.NSImage;
import com.selrorex.util.Prefs;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Theme extends Resource implements Comparable {
  private String key, name;
  private boolean custom;

  public static List getCustomThemes() {
    List themes = new ArrayList();
    for (Enumeration e = Prefs.keysInGroup("custom-themes").objectEnumerator(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      themes.add(new Theme(key));
    }
    return themes;
  }

  public static Theme createCustom(String name) {
    String key = Prefs.nextKeyInGroup("custom-themes", "custom.");
    Theme theme = new Theme(key);
    theme.setName(name);
    return theme;
  }

  public Theme(String key, String name) {
    this.key  = key;
    this.name = name;
    custom    = false;
  }

  private Theme(String key) {
    this.key = key;
    custom   = true;
  }

  public String getKey() {
    return key;
  }

  public boolean isCustom() {
    return custom;
  }

  /**
   * A custom theme's name is read from Prefs on every call, so it reflects later setName and
   * delete calls.
   */
  public String getName() {
    return custom ? (String) Prefs.objectForKeyInGroup(getKey(), "custom-themes") : name;
  }

  public void setName(String name) {
    assertCustom();
    Prefs.setObjectForKeyInGroup(name, getKey(), "custom-themes");
  }

  public NSImage getPreview() {
    return NSImage.imageNamed(getKey());
  }

  public String getCSS() {
    assertCustom();
    return (String) Prefs.objectForKeyInGroup(getKey(), "custom-themes-css");
  }

  public void setCSS(String css) {
    assertCustom();
    Prefs.setObjectForKeyInGroup(css, getKey(), "custom-themes-css");
  }

  public Theme getBaseTheme() {
    assertCustom();
    String key = (String) Prefs.objectForKeyInGroup(getKey(), "custom-themes-base");
    return Themes.getThemeByKey(key);
  }

  public void setBaseTheme(Theme theme) {
    assertCustom();
    String key = (theme == null) ? null : theme.getKey();
    Prefs.setObjectForKeyInGroup(key, getKey(), "custom-themes-base");
  }

  public String getBaseKey() {
    assertCustom();
    Theme theme = getBaseTheme();
    return (theme == null) ? null : theme.getKey();
  }

  /**
   * Writes null into the name, CSS and base entries for this key.
   */
  public void delete() {
    assertCustom();
    setName(null);
    setCSS(null);
    setBaseTheme(null);
  }

  /**
   * Orders by the case-sensitive String order of the names.
   */
  public int compareTo(Object o) {
    Theme theme = (Theme) o;
    return getName().compareTo(theme.getName());
  }

  /**
   * Because getProperties requires a custom theme, toString, digest and getParameters inherited
   * from Resource also throw for a built-in theme.
   */
  public SortedMap getProperties() {
    assertCustom();
    TreeMap params = new TreeMap();
    params.put("name", getName());
    params.put("base", getBaseKey());
    params.put("css",  getCSS());
    return params;
  }

  private void assertCustom() {
    if (!custom) {
      throw new UnsupportedOperationException("Illegal operation on non-custom theme");
    }
  }
}
