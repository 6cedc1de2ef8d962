/*
 * Backs the style editor for custom themes. A table lists the themes from Themes.getCustomThemes,
 * and the selected row decides which Theme the CSS text view, base-theme pop-up, delete button and
 * publish button act on. Every selection change goes through themeSelectionChanged, which sets the
 * theme field and rebuilds or disables the detail controls in setThemeDetails. Edits go straight
 * into the selected Theme: CSS on each keystroke, the base theme from the pop-up and names from
 * the table. Quick publishing runs a QuickPublisher for the selected theme and restores the
 * publish button in quickPublishFinished.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextFieldCell;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;
import com.selrorex.iphoto.Theme;
import com.selrorex.iphoto.ThemeAddedListener;
import com.selrorex.iphoto.Themes;
import com.selrorex.service.SelrorexService;
import com.selrorex.util.Log;
import com.selrorex.util.Utils;
import com.selrorex.util.WorkerThread;

import java.util.Iterator;
import java.util.List;

/** This class drives the main style view.
  **/ 

public class StyleController extends NSObject implements ThemeAddedListener { 

  private static final long serialVersionUID = 1L;

  /** We make our own instance, for convenience 
    **/
  
  private static StyleController instance;
  
  /** Instance accessor method
    **/
  
  public static StyleController getInstance () { return instance; }

  /** Instance members
    **/
  
  private NSRunLoop mainRunLoop;
  private NSTableView customThemeTableView;
  private NSButton addThemeButton, deleteThemeButton;
  private NSProgressIndicator progressIndicator;
  private NSTextField textField;
  private NSPopUpButton baseThemeButton;
  private NSButton publishButton;
  private NSTextView styleTextView;

  /**
   * Holds the publish button's title while it reads Publishing..., so quickPublishFinished can put
   * it back.
   */
  private String text;     // for quick publish button
  /**
   * Index-aligned with the table rows: row n shows the name of themes.get(n).
   */
  private List themes;     // the current set of custom themes  
  /**
   * Null when no row is selected; setThemeDetails then disables the controls whose actions use it.
   */
  private Theme theme;     // the currently-selected theme
  /**
   * True from the start of an in-place name edit until the new name is committed;
   * tableViewWillDisplayCell uses it to pick the text colour.
   */
  private boolean editing = false;

  /** Constructor
    **/
  
  public StyleController () {
    instance = this;
  } 
  
  /** Init UI
    **/ 
  
  public void awakeFromNib () {
    // Captured on the thread that loads the nib, and handed to each QuickPublisher so its callback
    // reaches that run loop.
    mainRunLoop = NSRunLoop.currentRunLoop();

    themes = Themes.getCustomThemes();
    customThemeTableView.setDataSource(this);
    customThemeTableView.setDelegate(this);
    // Themes is asked to call themeListChanged, by method name, when the set of themes changes.
    Themes.addListener(this, "themeListChanged");

    // Fixed-width 12-point font for editing CSS.
    styleTextView.setFont(NSFont.fontWithNameAndSize("Monaco", 12.0f));
    styleTextView.setDelegate(this);
    
    // Sets up the detail controls for whatever row is selected at load time, disabling them if
    // none is.
    themeSelectionChanged();
  } 
  
  /** Delete a theme
    **/ 
  
  public void deleteTheme (Object sender) { 
    
    String title = "Delete Custom Theme?";
    String message = "This cannot be undone.";
     
    NSSelector didEnd = new NSSelector("deleteThemeCallback", 
           new Class [] { NSWindow.class, 
                          int.class, 
                          Object.class });       
     
    // OK is the default button and Cancel the alternate; deleteThemeCallback treats only the
    // alternate as cancellation.
    NSAlertPanel.beginInformationalAlertSheet(title, "OK", "Cancel", null, deleteThemeButton.window(), this, didEnd, null, null, message);

  } 
  
  public void deleteThemeCallback (NSWindow sheet, int returnCode, Object contextInfo) {
    if (returnCode == NSAlertPanel.AlternateReturn) {
      Log.log("delete theme cancelled");
    } else {
      // Acts on the theme field as it stands when the sheet ends.
      Log.log("deleting theme: " + theme.getName());
      Themes.deleteCustomTheme(theme);
      // Redraws the rows from the themes list; themeListChanged is what replaces that list with a
      // fresh one from Themes.
      customThemeTableView.reloadData();
    } 
  } 
  
  /** Quick-publishing
    **/ 
  
  public void quickPublish (Object sender) {
    progressIndicator.startAnimation(null);
    // The current title is kept so the button can be restored after publishing.
    text = publishButton.title();
    publishButton.setEnabled(false);
    publishButton.setTitle("Publishing...");
    
    // The theme is fixed when the worker is created, so later selection changes do not alter what
    // gets published.
    QuickPublisher publisher = new QuickPublisher(mainRunLoop, this, "quickPublishFinished", theme);
    publisher.start();
  } 
  
  public void quickPublishFinished (NSTimer timer) {
    Log.log("quick publish finished");
    // userInfo carries the exception from QuickPublisher, or null on success.
    Exception e = (Exception) timer.userInfo();
    if (e != null) {
      String title   = "An error occurred while publishing the custom theme '" + theme.getName() + "'."; 
      String message = "Try a normal 'Publish' of your gallery, which includes more comprehensive error handling.";
      // Only failures get an alert; the spinner and button are restored in both cases below.
      NSAlertPanel.beginCriticalAlertSheet(title, "OK", null, null, textField.window(), null, null, null, null, message);
    }
    progressIndicator.stopAnimation(null);
    publishButton.setEnabled(true);
    publishButton.setTitle(text);
  } 
  
  /** Change base theme in response to user selection
    **/ 
  
  public void changeBaseTheme (Object sender) { 
    // The pop-up's titles are the theme names added in setThemeDetails, so the selected title is
    // looked up again to get the Theme.
    String name = baseThemeButton.selectedItem().title();
    Theme base = Themes.getThemeByName(name);
    theme.setBaseTheme(base);
    Log.log("changed base theme: " + name);
  } 

  /** TableView Data source
    **/ 
  
  public int numberOfRowsInTableView (NSTableView view) {
    return themes.size();
  } 

  public Object tableViewObjectValueForLocation (NSTableView view, NSTableColumn col, int row) {
    // The table shows theme names only; the column argument is not consulted.
    return ((Theme) themes.get(row)).getName();
  } 

  public void tableViewSetObjectValueForLocation (NSTableView view, Object obj, NSTableColumn col, int row) {
     // Renames the theme object in place when an edit is committed.
     Theme theme = (Theme) themes.get(row); 
      String name = (String) obj;
      theme.setName(name);
      Log.log("set theme name to: " + name + " TODO: check for name conflicts");
    // Ends the edit state set in tableViewShouldEditLocation, so the selected row goes back to
    // white text.
    editing = false;
  } 
  
  /** TableView Delegate
    **/ 

  public void tableViewSelectionDidChange (NSNotification notification) {
    themeSelectionChanged();
  } 

  public void tableViewWillDisplayCell (NSTableView view,  NSTextFieldCell cell, NSTableColumn col, int row) {
    // White text suits the selected row's highlight; while a name is being edited the text stays
    // black.
    if (row == view.selectedRow() && !editing) {
      cell.setTextColor(NSColor.whiteColor());
    } else {
      cell.setTextColor(NSColor.blackColor());
    }
  } 
  
  public boolean tableViewShouldEditLocation (NSTableView view, NSTableColumn col, int row) {
    Log.log("about to edit theme name");
    // Returns true for every cell, so any row's name can be edited.
    editing = true;
    return true;
  } 
  
  /** StyleTextView Delegate
    **/ 
  
  public void textDidChange (NSNotification notification) {
    // Copies the whole text into the theme after every change, keeping the Theme's CSS equal to
    // the editor's contents.
    theme.setCSS(styleTextView.string());
  } 

  /** A new theme was added; select it
    **/ 
  
  public void themeAdded (Theme theme) {
    // Selects the new theme's row and loads its details.
    setTheme(theme);
  } 

  /** Tell us which theme to display
    **/ 
  
  public void setTheme (Theme theme) { 
    // The row is the theme's position in the current themes list; passing false replaces the
    // selection instead of extending it.
    int index = themes.indexOf(theme);
    customThemeTableView.selectRow(index, false);
    themeSelectionChanged();
  } 
  
  /** Update the table when the theme list changes
    **/ 
  
  public void themeListChanged () { 
    // Replaces the list before reloading so row counts and names come from the new set, then
    // re-reads the selection because the selected row may now hold another theme.
    themes = Themes.getCustomThemes();
    customThemeTableView.reloadData();
    themeSelectionChanged();
  } 
   
  /** Privates
    **/ 
  
  private void themeSelectionChanged () { 
    int index = customThemeTableView.selectedRow();
    // A negative row means nothing is selected, which maps to a null theme.
    theme = index < 0 ? null : (Theme) themes.get(index);    
    setThemeDetails();
  } 
  
  private void setThemeDetails () { 

    if (theme == null) {
      /** Disable everything **/ 
    
      deleteThemeButton.setEnabled(false);
      // With no theme the CSS view is emptied and made read-only, so textDidChange cannot be
      // triggered by typing.
      styleTextView.setString("");
      styleTextView.setEditable(false);

      baseThemeButton.removeAllItems();
      baseThemeButton.setEnabled(false);
      
      publishButton.setEnabled(false);
      
    } else {
    
      /** Enable everything **/ 
    
      deleteThemeButton.setEnabled(true);
      styleTextView.setString(Utils.nonNull(theme.getCSS()));
      styleTextView.setEditable(true);
    
      // The pop-up is rebuilt on each selection: None first, then every theme in each group that
      // Themes.isCustom rejects, so custom groups are skipped.
      baseThemeButton.removeAllItems();
      baseThemeButton.addItem("None");
      for (Iterator groups = Themes.getThemeGroups().iterator(); groups.hasNext();) {
        String group = (String) groups.next();
        if (!Themes.isCustom(group)) {
          // This loop's iterator is named themes and hides the themes field inside the loop body.
          for (Iterator themes = Themes.getThemes(group).iterator(); themes.hasNext();) {
            Theme base = (Theme) themes.next();
            baseThemeButton.addItem(base.getName());
          } 
        } 
      } 
      Theme base = theme.getBaseTheme();
      // A theme with no base shows None; otherwise the item titled with the base theme's name is
      // selected.
      baseThemeButton.selectItemWithTitle(base == null ? "None" : base.getName());
      baseThemeButton.setEnabled(true);
    
      publishButton.setEnabled(true);
      
    } 
    
  } 

  /** Quick publisher
    **/ 

  private class QuickPublisher extends WorkerThread {

    /**
     * Fixed at construction; later selection changes in the controller do not change which theme
     * this worker publishes.
     */
    private Theme theme;
    
    public QuickPublisher (NSRunLoop runLoop, Object target, String method, Theme theme) {
      super("qpub", runLoop, target, method);
      this.theme = theme;
    } 
    
    public void run () {
      try {
        SelrorexService.quickPublish(theme);
        Utils.pause(500);
        Log.log("published theme");
        // Success calls back with no argument; quickPublishFinished treats a null userInfo as
        // success.
        callback();
      } catch (Exception e) {
        Log.log("error during quick-publish: " + e.getMessage());
        // The exception itself is passed back so quickPublishFinished can tell failure from
        // success.
        callback(e);
      }
    }
    
  }

}
