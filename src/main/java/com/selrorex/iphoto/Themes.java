/*
 * Keeps a static registry of themes grouped by group name in a MultiMap. It holds a fixed set of
 * basic and polished themes plus custom themes loaded from Theme.getCustomThemes, and the custom
 * group is kept sorted. Lookups by key, name or group scan the stored lists. Adding or deleting a
 * custom theme changes the custom list and then notifies registered listeners by calling a method,
 * found by name, on each one. Adding also calls themeAdded on listeners that implement
 * ThemeAddedListener.
 */
package com.selrorex.iphoto;

import com.selrorex.util.Log;
import com.selrorex.util.MultiMap;
import com.selrorex.util.StringUtils;
import com.selrorex.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Themes {
    public  static final String BASIC = "Basic Themes";
    public  static final String POLISHED = "Polished Themes";
    public  static final String CUSTOM = "Custom Themes";

    /**
     * Key used by getDefaultTheme; it matches the basic.silver entry registered below, and without
     * that entry getDefaultTheme would return null.
     */
    public static final String DEFAULT = "basic.silver";

    /**
     * Maps each listener object to the name of the method called on it after a change; a second
     * addListener for the same object replaces its method name, and HashMap gives no defined
     * notification order.
     */
    private static Map listeners = new HashMap();
    /**
     * Group name to list of Theme; shared by every lookup and mutation below.
     */
    private static MultiMap themes = new MultiMap();
    static {
        themes.add(BASIC, new Theme("basic.alice", "Basic Alice"));
        themes.add(BASIC, new Theme("basic.antique", "Basic Antique"));
        themes.add(BASIC, new Theme("basic.blue", "Basic Blue"));
        themes.add(BASIC, new Theme("basic.earth", "Basic Earth"));
        themes.add(BASIC, new Theme("basic.gold", "Basic Gold"));
        themes.add(BASIC, new Theme("basic.lavender", "Basic Lavender"));
        themes.add(BASIC, new Theme("basic.metal", "Basic Metal"));
        themes.add(BASIC, new Theme("basic.mint", "Basic Mint"));
        themes.add(BASIC, new Theme("basic.natural", "Basic Natural"));
        themes.add(BASIC, new Theme("basic.sandy", "Basic Sandy"));
        themes.add(BASIC, new Theme("basic.silver", "Basic Silver"));
        themes.add(BASIC, new Theme("basic.tomato", "Basic Tomato"));
        themes.add(BASIC, new Theme("basic.yellow", "Basic Yellow"));
        
        themes.add(POLISHED, new Theme("polished.earth", "Polished Earth"));
        themes.add(POLISHED, new Theme("polished.fire", "Polished Fire"));
        themes.add(POLISHED, new Theme("polished.lapis", "Polished Lapis"));
        themes.add(POLISHED, new Theme("polished.metal", "Polished Metal"));
        themes.add(POLISHED, new Theme("polished.sky", "Polished Sky"));
        themes.add(POLISHED, new Theme("polished.water", "Polished Water"));
        themes.add(POLISHED, new Theme("polished.wind", "Polished Wind"));
        
        themes.addAll(CUSTOM, Theme.getCustomThemes());
        // Collections.sort needs Themes to be mutually comparable; sorting here gives the loaded
        // custom themes the same ordering that addCustomTheme restores after each insert.
        Collections.sort(themes.get(CUSTOM));
    }

    public static List getThemeGroups() { return themes.keys(); }

    public static List getCustomThemes() { return themes.get(CUSTOM); }

    public static List getThemes(String group) { return themes.get(group); }

    /**
     * Returns the first group, in keys() order, whose list contains an equal theme, or null when
     * no group does.
     */
    public static String getGroup(Theme theme) {
        for (Iterator keys = themes.keys().iterator(); keys.hasNext();) {
            String key = (String)keys.next();
            List group = themes.get(key);
            if (group.contains(theme))
                return key;
        }
        return null;
    }

    public static Theme getDefaultTheme() { return getThemeByKey(DEFAULT); }

    public static boolean isCustom(String group) { return CUSTOM.equals(group); }

    /**
     * Linear scan over the themes of every group, returning the first whose key matches, or null;
     * getDefaultTheme depends on this.
     */
    public static Theme getThemeByKey(String key) {
        for (Iterator iter = themes.values().iterator(); iter.hasNext(); ) {
            Theme theme = (Theme)iter.next();
            if (StringUtils.equals(key, theme.getKey()))
                return theme;
        }
        return null;
    }

    public static Theme getThemeByName(String name) {
        for (Iterator iter = themes.values().iterator(); iter.hasNext(); ) {
            Theme theme = (Theme)iter.next();
            if (StringUtils.equals(name, theme.getName()))
                return theme;
        }
        return null;
    }

    /**
     * The order matters: the theme is stored and the list re-sorted before any listener runs, so
     * listeners see the updated list; generic listeners run before ThemeAddedListener callbacks.
     */
    public static void addCustomTheme(String name) {
        Theme theme = Theme.createCustom(name);
        themes.add(CUSTOM, theme);
        Collections.sort(themes.get(CUSTOM));
        notifyListeners();
        notifyThemeAddedListeners(theme);
    }

    /**
     * theme.delete() runs first, so if it throws, the list and listeners stay untouched; deletion
     * notifies only the generic listeners, not themeAdded.
     */
    public static void deleteCustomTheme(Theme theme) {
        theme.delete();
        themes.get(CUSTOM).remove(theme);
        notifyListeners();
    }

    /**
     * methodName is called on listener through Utils.invoke with no further arguments whenever the
     * custom themes change.
     */
    public static void addListener(Object listener, String methodName) {
        listeners.put(listener, methodName);
    }

    private static void notifyListeners() {
        for (Iterator iter = listeners.keySet().iterator(); iter.hasNext(); ) {
            try {
                Object listener = iter.next();
                String methodName = (String)listeners.get(listener);
                Utils.invoke(listener, methodName);
            } catch (Exception e) {
                Log.error("error while notifying Themes listeners", e);
            }
        }
    }

    private static void notifyThemeAddedListeners(Theme theme) {
        // Exceptions from themeAdded are not caught here, so they reach the caller of
        // addCustomTheme after the theme has already been stored.
        for (Iterator iter = listeners.keySet().iterator(); iter.hasNext(); ) {
            Object listener = iter.next();
            if (listener instanceof ThemeAddedListener)
                ((ThemeAddedListener)listener).themeAdded(theme);
        }
    }

}
