/*
 * Runs the theme-picker sheet: a popup chooses a theme group, a table lists that group's themes,
 * and a preview or editor tab shows details for the selected row. The last constructed instance is
 * kept in a static field so the album browser can set the target album through setAlbum; a null
 * album means the site theme is being chosen. Choosing writes either the site theme preference or
 * the album's custom theme, closes the sheet and notifies every registered listener by method
 * name. The themes list is refilled whenever the group or the theme catalog changes, and table
 * rows index into it.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSImageView;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTabView;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextFieldCell;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.selrorex.iphoto.Source;
import com.selrorex.iphoto.Theme;
import com.selrorex.iphoto.Themes;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;
import com.selrorex.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChooseThemeController extends NSObject
{
  private static final long serialVersionUID = 1L;
  /**
   * Set by the constructor to the most recent instance; setAlbum dereferences it, so an instance
   * must exist first.
   */
  private static ChooseThemeController instance = null;
  /**
   * Maps each listener object to the name of the method called on it; adding the same target again
   * replaces its method name.
   */
  private static Map listeners = new HashMap();
  private NSPanel chooseThemePanel;
  private NSWindow themeEditorWindow;
  private NSPopUpButton themeGroupButton;
  private NSTableView themeTableView;
  private NSTabView detailsTabView;
  private NSImageView themeImageView;
  private NSButton themeEditorButton, chooseThemeButton;
  private List themes;
  private Source album;

  public ChooseThemeController()
  {
    instance = this;
  }

  public void awakeFromNib()
  {
    themeEditorWindow.setExcludedFromWindowsMenu(true);
    themeTableView.setDataSource(this);
    themeTableView.setDelegate(this);
    Themes.addListener(this, "themeListChanged");
  }

  public void display(NSButton button)
  {
    // populate the groups popup button with the theme group menu
    List groups = Themes.getThemeGroups();
    themeGroupButton.removeAllItems();
    themeGroupButton.addItemsWithTitles(Utils.toArray(groups));

    // remove the custom theme group if no custom themes exist
    if (Themes.getCustomThemes().isEmpty() && !Prefs.themeEditorEnabled())
      themeGroupButton.removeItemWithTitle(Themes.CUSTOM);

    // Runs after the popup is refilled because setSelection selects the group by its title.
    setSelection();
    NSApplication.sharedApplication().beginSheet(chooseThemePanel, button.window(), null, null,
        null);
  }

  public void changeThemeGroup(Object sender)
  {
    String group = getCurrentGroup();
    themes = Themes.getThemes(group);
    themeTableView.reloadData();
    setDetails();
  }

  public void openThemeEditor(Object sender)
  {
    StyleController.getInstance().setTheme(getCurrentTheme());
    themeEditorWindow.makeKeyAndOrderFront(sender);
  }

  public void cancel(Object sender)
  {
    NSApplication.sharedApplication().endSheet(chooseThemePanel);
    chooseThemePanel.orderOut(sender);
  }

  public void chooseTheme(Object sender)
  {
    if (album == null) {
      Prefs.instance().setSiteTheme(getCurrentTheme().getKey());
    } else {
      // For an album target, the custom-theme flag is turned on together with the theme, so
      // picking a theme is enough to apply it.
      album.setUseCustomTheme(true);
      album.setTheme(getCurrentTheme());
    }
    NSApplication.sharedApplication().endSheet(chooseThemePanel);
    chooseThemePanel.orderOut(sender);
    // Listeners are notified after the sheet closes; AlbumsController registers loadDetails here.
    notifyListeners();
  }

  public void themeListChanged()
  {
    themes = Themes.getThemes(getCurrentGroup());
    themeTableView.reloadData();
    setDetails();
  }

  public int numberOfRowsInTableView(NSTableView view)
  {
    return (themes == null ? 0 : themes.size());
  }

  public Object tableViewObjectValueForLocation(NSTableView view, NSTableColumn col, int row)
  {
    // The leading space separates the name from the icon set in tableViewWillDisplayCell.
    return " " + ((Theme) themes.get(row)).getName();
  }

  public void tableViewSelectionDidChange(NSNotification notification)
  {
    setDetails();
  }

  public void tableViewWillDisplayCell(NSTableView view, NSTextFieldCell cell, NSTableColumn col,
      int row)
  {
    cell.setTextColor((row == view.selectedRow()) ? NSColor.whiteColor() : NSColor.blackColor());
    cell.setImage(NSImage.imageNamed("109_16"));
  }

  private void setSelection()
  {
    // determine the theme currently used by the selected album or site
    Theme theme = null;
    // The theme is resolved in this order: the album's custom theme, then the site theme, then the
    // default theme.
    if (album != null && album.useCustomTheme()) {
      theme = album.getTheme();
    } else {
      theme = Themes.getThemeByKey(Prefs.instance().siteTheme());
    }
    if (theme == null)
      theme = Themes.getDefaultTheme();

    // select the group corresponding to the theme's groups & populate the table
    String group = Themes.getGroup(theme);
    themeGroupButton.selectItemWithTitle(group);
    // Refills themes for the selected group, which has to happen before indexOf searches it.
    changeThemeGroup(null);

    // set the table selection to the current theme and scroll to make it visible
    int index = themes.indexOf(theme);
    themeTableView.selectRow(index, false);
    themeTableView.scrollRowToVisible(index);
  }

  private void setDetails()
  {
    // load image corresponding to selected row
    Theme theme = getCurrentTheme();
    // Custom themes get no preview image; the custom group shows the editor tab instead.
    if (theme != null && !theme.isCustom())
      themeImageView.setImage(theme.getPreview());

    // show the theme editor only for the custom theme group
    boolean custom = Themes.isCustom(getCurrentGroup());
    themeEditorButton.setHidden(!custom);
    detailsTabView.selectTabViewItemAtIndex(custom ? 1 : 0);

    // only enable the button when a theme is selected
    chooseThemeButton.setEnabled(theme != null);
  }

  private String getCurrentGroup()
  {
    return themeGroupButton.selectedItem().title();
  }

  private Theme getCurrentTheme()
  {
    int index = themeTableView.selectedRow();
    // A negative selectedRow means no row is selected.
    return (index < 0) ? null : (Theme) themes.get(index);
  }

  public static void setAlbum(Source album)
  {
    instance.album = album;
  }

  public static void addListener(Object target, String method)
  {
    listeners.put(target, method);
  }

  private static void notifyListeners()
  {
    Iterator iter = listeners.keySet().iterator();
    while (iter.hasNext()) {
      // Each listener is called inside its own try, so one that throws is logged and the rest
      // still run.
      try {
        Object target = iter.next();
        String method = (String) listeners.get(target);
        Utils.invoke(target, method);
      } catch (Exception e) {
        Log.error("error while notifying Themes listeners", e);
      }
    }
  }

}
