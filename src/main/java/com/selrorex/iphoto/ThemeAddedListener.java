/*
 * Callback that Themes calls, for registered listeners, with each new custom theme.
 */
package com.selrorex.iphoto;

public interface ThemeAddedListener {
    void themeAdded(Theme theme);
}
