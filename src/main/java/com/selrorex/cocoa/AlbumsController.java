/*
 * Drives the album browser: an outline view shows the library as a single root item with its
 * sources and their nested albums, and a table shows thumbnails and publish checkboxes for the
 * selected source's photos. Selecting an outline row sets the shared album field, which the action
 * methods and album loaders then read. A Library row shows the site details, and any other row
 * shows album details or a no-selection view, swapped by fading. Actions such as toggling, select
 * all or none, and checkbox edits change the album and then reload the outline, details and table
 * so they agree. Themes and ChooseThemeController call back into loadDetails through listeners
 * registered here.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSOutlineView;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextFieldCell;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSIndexSet;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.selrorex.iphoto.Library;
import com.selrorex.iphoto.Photo;
import com.selrorex.iphoto.Source;
import com.selrorex.iphoto.Theme;
import com.selrorex.iphoto.Themes;
import com.selrorex.util.Log;
import com.selrorex.util.Prefs;
import com.selrorex.util.StringUtils;
import com.selrorex.util.Utils;
import com.selrorex.util.ViewFader;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlbumsController extends NSObject
{
  private static final long serialVersionUID = 1L;

  private NSView albumsView, albumView, sourceView, detailsView, noSelectionView, siteDetailsView;
  private NSPanel chooseThemePanel;
  private NSOutlineView albumOutlineView;
  private NSTableView photoTableView;
  private NSTextField titleTextField, nameTextField, commentsTextField, countTextField,
      addressTextField, themeTextField, siteThemeTextField;
  private NSButton enabledButton, customThemeButton, privateButton, visitAlbumButton,
      selectAllButton, selectNoneButton, chooseThemeButton;
  private MainController mainController;
  private Library library;
  /**
   * Assigned only in outlineViewSelectionDidChange; it is null when the Library row is selected or
   * no row is selected.
   */
  private Source album;
  /**
   * Thumbnails kept in the same order as album.photos, so row i of the table is photo i in both
   * lists. The checkbox column relies on this when it reads album.photos with the table's row
   * index.
   */
  private List images = new ArrayList();
  /**
   * The detail view now shown inside albumView; fadeIn compares against it, so fading to the view
   * already shown does nothing.
   */
  private NSView currentView;

  public void awakeFromNib()
  {
    // Each content view is sized to its container and stacked in albumView with only
    // siteDetailsView visible, matching currentView so the first fadeIn starts from the view
    // actually on screen.
    sourceView.setFrame(albumsView.bounds());
    detailsView.setFrame(albumView.bounds());
    siteDetailsView.setFrame(albumView.bounds());
    noSelectionView.setFrame(albumView.bounds());
    detailsView.setHidden(true);
    siteDetailsView.setHidden(false);
    noSelectionView.setHidden(true);
    currentView = siteDetailsView;

    albumsView.addSubview(sourceView);
    albumView.addSubview(detailsView);
    albumView.addSubview(siteDetailsView);
    albumView.addSubview(noSelectionView);
    // The row height follows the image column's width, so each thumbnail cell is square;
    // tableViewColumnDidResize repeats this whenever a column is resized.
    resizePhotoTableRowHeight();

    albumOutlineView.setAutoresizesOutlineColumn(false);
    albumOutlineView.setDataSource(this);
    albumOutlineView.setDelegate(this);
    // The text delegates route title and comments edits to controlTextDidChange.
    titleTextField.setDelegate(this);
    commentsTextField.setDelegate(this);

    String themes = "By default, an album will have the same theme as your gallery.  "
        + "To choose an alternative theme, click the 'Choose Theme' button below.";
    String privacy = "A private album will not be displayed on your gallery's homepage. "
        + "To view a private album, click the 'View Album' button above.";
    customThemeButton.setToolTip(themes);
    privateButton.setToolTip(privacy);
    loadDetails();
    Themes.addListener(this, "loadDetails");
    ChooseThemeController.addListener(this, "loadDetails");
  }

  public void setLibrary(Library library)
  {
    // set and display new data
    if (this.library == null) {
      // On first load there is no earlier selection to keep, so it only turns on expansion
      // autosave and, if the preference asks, expands the whole tree.
      this.library = library;
      albumOutlineView.setAutosaveExpandedItems(true);
      albumOutlineView.reloadData();
      if (Prefs.expandOutline())
        albumOutlineView.expandItemAndChildren(library, true);
    } else {
      // persist current state of selection and expansion
      this.library = library;
      // The selected row numbers and the last selected row are captured before reloadData so they
      // can be reapplied afterwards; they are row positions, not items.
      NSIndexSet indexes = albumOutlineView.selectedRowIndexes();
      int last = indexes.lastIndex();
      albumOutlineView.reloadData();

      // restore selection and expansion
      albumOutlineView.setAutosaveExpandedItems(false);
      albumOutlineView.setAutosaveExpandedItems(true);
      albumOutlineView.selectRowIndexes(indexes, false);
      albumOutlineView.scrollRowToVisible(last);
    }
  }

  public void togglePhotoDrawer(NSButton button)
  {
    boolean display = (button.state() == NSCell.OnState);
    mainController.displayPhotoDrawer(display);
  }

  public void toggleAlbumEnabled(Object sender)
  {
    // enable or disable album
    album.setEnabled(enabledButton.state() == NSCell.OnState);

    // repopulate the views based on the updated enabled state
    loadAlbumOutline();
    // The outline is reloaded because its image column shows an icon only for enabled albums, and
    // the details are reloaded because the Visit Album button is hidden while the album is
    // disabled.
    loadAlbumDetails();
    loadPhotoTableView();
  }

  /**
   * Only the details are reloaded: the theme field's visibility depends on this flag, and the
   * outline shows no theme state.
   */
  public void toggleCustomTheme(Object sender)
  {
    // turn custom theme on or off
    album.setUseCustomTheme(customThemeButton.state() == NSCell.OnState);

    // repopulate the views based on the changed custom theme setting
    loadAlbumDetails();
  }

  public void toggleAlbumPrivate(NSButton button)
  {
    // set album privacy setting
    album.setPrivate(privateButton.state() == NSCell.OnState);

    // repopulate the views based on the changed privacy setting
    loadAlbumOutline();
    // The outline is reloaded because private albums show a locked icon instead of the publish
    // icon.
    loadAlbumDetails();
  }

  public void visitAlbum(Object sender) throws Exception
  {
    // The album's published address is opened by the workspace; an address that cannot be parsed
    // surfaces through the declared exception.
    String url = Prefs.instance().visitUrl(album);
    NSWorkspace.sharedWorkspace().openURL(new URL(url));
  }

  public void sendLink(Object sender) throws Exception
  {
    // With no album selected, the mail carries the site title and site address; otherwise it
    // carries the album name and the album address.
    if (album == null) {
      String url = Prefs.instance().visitUrl();
      // URLEncoder produces form encoding, where spaces become +, so each + is replaced with %20
      // for the mailto query; for example, "My Photos" becomes My%20Photos. A literal plus sign is
      // already encoded as %2B, so the replacement does not touch it.
      String subject = URLEncoder.encode(Prefs.instance().siteTitle(), "UTF-8").replaceAll("\\+",
          "%20");
      String body = URLEncoder.encode(url, "UTF-8").replaceAll("\\+", "%20");
      NSWorkspace.sharedWorkspace().openURL(
          new URL("mailto:?subject=" + subject + "&body=" + body));
    } else {
      String url = Prefs.instance().visitUrl(album);
      String subject = URLEncoder.encode(album.getName(), "UTF-8").replaceAll("\\+", "%20");
      String body = URLEncoder.encode(url, "UTF-8").replaceAll("\\+", "%20");
      NSWorkspace.sharedWorkspace().openURL(
          new URL("mailto:?subject=" + subject + "&body=" + body));
    }
  }

  public void selectAll(Object sender)
  {
    // select all photos
    album.selectAll();
    // Enabling the album mirrors the checkbox rule in tableViewSetObjectValueForLocation, where
    // checking a photo enables its album.
    album.setEnabled(true);

    // repopulate the views based on the new photo selections
    loadAlbumOutline();
    loadAlbumDetails();
    loadPhotoTableView();
  }

  public void selectNone(Object sender)
  {
    // deselect all photos
    album.selectNone();
    // Disabling the album mirrors the checkbox rule, where unchecking the last checked photo
    // disables the album.
    album.setEnabled(false);

    // repopulate the views based on the new photo selections
    loadAlbumOutline();
    loadAlbumDetails();
    loadPhotoTableView();
  }

  public void loadAlbumView()
  {
    // isSelectable rejects null, folders and events folders, so they get the no-selection view.
    if (isSelectable(album)) {
      fadeIn(detailsView);
    } else {
      fadeIn(noSelectionView);
    }
  }

  public void chooseTheme(Object sender)
  {
    Log.log("add theme request");

    // ChooseThemeController already holds the current album through setAlbum, called from the
    // selection handler, so the sheet knows whether it targets the site or this album.
    NSApplication.sharedApplication().beginSheet(chooseThemePanel, albumOutlineView.window(), null,
        null, null);
  }

  public void controlTextDidEndEditing(NSNotification aNotification)
  {}

  /**
   * Edits are stored on every keystroke, not when editing ends. The title field holds the site
   * title, and the outline is reloaded because the Library row's label is that title.
   */
  public void controlTextDidChange(NSNotification notification)
  {
    Object obj = notification.object();
    if (obj == commentsTextField) {
      album.setComments(commentsTextField.stringValue());
    } else if (obj == titleTextField) {
      Prefs.instance().setSiteTitle(titleTextField.stringValue());
      albumOutlineView.reloadData();
    }
  }

  public void outlineViewSelectionDidChange(NSNotification notification)
  {
    // update references to the currently selected album
    Object item = albumOutlineView.itemAtRow(albumOutlineView.selectedRow());
    // With no selection the row is -1 and no Source comes back, so album becomes null.
    if (item instanceof Source) {
      album = (Source) item;
    } else {
      album = null;
    }

    // populate views based on the new selection
    if (item instanceof Library) {
      loadSiteDetails();
      fadeIn(siteDetailsView);
    } else {
      loadAlbumDetails();
      loadAlbumView();
    }
    // Reloading the table clears the thumbnails when album is null, and the theme chooser is told
    // the new target.
    loadPhotoTableView();
    ChooseThemeController.setAlbum(album);
  }

  public void outlineViewWillDisplayCell(NSOutlineView view, NSTextFieldCell cell,
      NSTableColumn col, Object item)
  {
    if (col.identifier().equals("name")) {
      // update icons to match album type
      if (item == library) {
        cell.setImage(NSImage.imageNamed("4_16"));
      } else {
        Source album = (Source) item;
        // The first test that matches sets the icon, in this order: event, events folder, folder,
        // album, smart album.
        if (album.isEvent()) {
          cell.setImage(NSImage.imageNamed("122_16"));
        } else if (album.isEventsFolder()) {
          cell.setImage(NSImage.imageNamed("90_16"));
        } else if (album.isFolder()) {
          cell.setImage(NSImage.imageNamed("99_16"));
        } else if (album.isAlbum()) {
          cell.setImage(NSImage.imageNamed("124_16-1"));
        } else if (album.isSmartAlbum()) {
          cell.setImage(NSImage.imageNamed("124_16-2"));
        }
      }

      // white text for selected item
      if (item == albumOutlineView.itemAtRow(albumOutlineView.selectedRow())) {
        cell.setTextColor(NSColor.whiteColor());
      } else {
        cell.setTextColor(NSColor.blackColor());
      }
    }
  }

  /**
   * This is the inverse of outlineViewPersistentObjectForItem: the library is saved as the string
   * "library" and each Source by its key. Keys let autosaved expansion survive setLibrary
   * replacing the library objects.
   */
  public Object outlineViewItemForPersistentObject(NSOutlineView view, Object obj)
  {
    String key = (String) obj;
    return ("library".equals(key)) ? library : library.sourcesByKey.get(key);
  }

  public Object outlineViewPersistentObjectForItem(NSOutlineView view, Object item)
  {
    return (item instanceof Library) ? "library" : ((Source) item).getKey();
  }

  public Object outlineViewObjectValueForItem(NSOutlineView view, NSTableColumn col, Object item)
  {
    String id = (String) col.identifier();
    if (id.equals("name")) {
      if (item instanceof Source) {
        return ((Source) item).getName();
      } else {
        String title = Prefs.instance().siteTitle();
        // An empty site title falls back to the label "Gallery Details".
        return StringUtils.hasContent(title) ? title : "Gallery Details";
      }
    } else if (id.equals("image") && (item instanceof Source)) {
      Source album = (Source) item;
      // An icon appears only for enabled sources, and not for a folder while it is expanded. For
      // example, an enabled, collapsed folder shows an icon, the same folder shows none once
      // expanded, and a disabled album never shows one.
      if (album.isEnabled() && !(album.isFolder() && view.isItemExpanded(album))) {
        // The selected row uses one pair of image names and other rows another, with the locked
        // image for private albums.
        if (album == albumOutlineView.itemAtRow(albumOutlineView.selectedRow())) {
          return NSImage.imageNamed((album.isPrivate()) ? "locked-H" : "publish-H");
        } else {
          return NSImage.imageNamed((album.isPrivate()) ? "locked-N" : "publish-N");
        }
      }
    }
    return null;
  }

  public Object outlineViewChildOfItem(NSOutlineView view, int index, Object item)
  {
    // root
    if (item == null) {
      // The invisible root (null) has exactly one child, the library; the library's children are
      // library.sources, and each Source's children are its albums list.
      return library;
    }

    // children of library
    else if (item instanceof Library) {
      return library.sources.get(index);
    }

    // children of album
    else {
      Source album = (Source) item;
      return album.albums.get(index);
    }
  }

  public boolean outlineViewIsItemExpandable(NSOutlineView view, Object item)
  {
    if (item instanceof Library) {
      return library.sources.size() > 0;
    } else {
      return ((Source) item).albums.size() > 0;
    }
  }

  public int outlineViewNumberOfChildrenOfItem(NSOutlineView view, Object item)
  {
    // root
    if (item == null && library != null) {
      return 1;
    } else if (item instanceof Library) {
      return library.sources.size();
    } else if (item instanceof Source) {
      return ((Source) item).albums.size();
    }
    return 0;
  }

  public int numberOfRowsInTableView(NSTableView view)
  {
    return images.size();
  }

  public Object tableViewObjectValueForLocation(NSTableView view, NSTableColumn col, int row)
  {
    String id = (String) col.identifier();
    if (id.equals("image")) {
      return images.get(row);
    } else if (id.equals("checkbox")) {
      Photo photo = (Photo) album.photos.get(row);
      // The checkbox cell takes the on or off state boxed as an Integer.
      return photo.isEnabled(album) ? new Integer(NSCell.OnState) : new Integer(NSCell.OffState);
    }
    return "";
  }

  /**
   * The value Cocoa passes in obj is ignored; the photo's stored state is flipped instead.
   */
  public void tableViewSetObjectValueForLocation(NSTableView view, Object obj, NSTableColumn col,
      int row)
  {
    String id = (String) col.identifier();
    if (id.equals("checkbox")) {
      // toggle photo's selection
      Photo photo = (Photo) album.photos.get(row);
      boolean enabled = !photo.isEnabled(album);
      photo.setEnabled(album, enabled);

      // enable album iff all or some of the album's photos are selected
      if (enabled && !album.isEnabled()) {
        album.setEnabled(true);
      } else if (!album.hasEnabledPhotos() && album.isEnabled()) {
        album.setEnabled(false);
      }

      // repopulate the views based on the new photo selections
      loadAlbumOutline();
      loadAlbumDetails();
    }
  }

  public void tableViewColumnDidResize(NSNotification notification)
  {
    resizePhotoTableRowHeight();
  }

  private boolean isSelectable(Source source)
  {
    return (source != null && !source.isFolder() && !source.isEventsFolder());
  }

  public void loadAlbumOutline()
  {
    // Reloads the whole subtree under the album's root, not just the album's own row; album must
    // be non-null.
    albumOutlineView.reloadItemAndChildren(album.getRoot(), true);
  }

  public void loadDetails()
  {
    loadSiteDetails();
    loadAlbumDetails();
  }

  public void loadSiteDetails()
  {
    String siteThemeKey = Prefs.instance().siteTheme();
    Theme siteTheme = Themes.getThemeByKey(siteThemeKey);
    // A stored key that matches no theme falls back to the default theme, so the field always gets
    // a name.
    siteTheme = (siteTheme == null ? Themes.getDefaultTheme() : siteTheme);
    siteThemeTextField.setStringValue(siteTheme.getName());
    titleTextField.setStringValue(Prefs.instance().siteTitle());
    String url = Prefs.instance().visitUrl();
    addressTextField.setStringValue(url == null ? "" : url);
  }

  public void loadAlbumDetails()
  {
    // Does nothing for null, folders and events folders, which are the cases isSelectable rejects;
    // the fields keep their old values, while the selection handler shows another view.
    if (album != null && !album.isFolder() && !album.isEventsFolder()) {
      // album name
      nameTextField.setStringValue(album.getName());

      // enabled button
      boolean albumEnabled = album.isEnabled();
      enabledButton.setState(albumEnabled ? NSCell.OnState : NSCell.OffState);

      // view album button
      NSMutableDictionary attributes = new NSMutableDictionary();
      // The Visit Album title is drawn in the disabled text color and the small system font.
      attributes.setObjectForKey(NSColor.disabledControlTextColor(), "NSColor");
      attributes.setObjectForKey(NSFont.systemFontOfSize(NSFont.smallSystemFontSize()), "NSFont");
      visitAlbumButton.setAttributedTitle(new NSAttributedString("Visit Album", attributes));
      // Hidden while the album is disabled or has no published address.
      visitAlbumButton.setHidden(!albumEnabled || Prefs.instance().visitUrl(album) == null);

      // custom theme button
      boolean useCustomTheme = album.useCustomTheme();
      customThemeButton.setState(useCustomTheme ? NSCell.OnState : NSCell.OffState);
      themeTextField
          .setStringValue((album.getTheme() == null) ? "" : album.getTheme().getName());
      // Visible only when the custom theme is on and a theme is set.
      themeTextField.setHidden(!useCustomTheme || album.getTheme() == null);

      // privacy button
      privateButton.setState(album.isPrivate() ? NSCell.OnState : NSCell.OffState);

      // photo count text
      int enabled = album.getEnabledPhotos().size();
      int total = album.photos.size();
      // For example, with 3 of 10 photos enabled both buttons are enabled and the title reads
      // "Publish 3 of 10 photos"; an album with 0 of 0 disables both buttons.
      selectAllButton.setEnabled(enabled < total);
      selectNoneButton.setEnabled(enabled > 0);
      enabledButton.setTitle("Publish " + enabled + " of " + total + " photos");

      // comments text
      commentsTextField.setStringValue(Utils.nonNull(album.getComments()));
    }
  }

  public void loadPhotoTableView()
  {
    // populate the table with thumbnails for all photos in the album
    images.clear();
    // A new image is built for each photo's thumbnail file on every call, in photo order, keeping
    // the list aligned with album.photos.
    if (album != null) {
      Iterator iter = album.photos.iterator();
      while (iter.hasNext()) {
        Photo photo = (Photo) iter.next();
        images.add(new NSImage(photo.getThumbFile(), true));
      }
    }
    photoTableView.reloadData();
  }

  public void resizePhotoTableRowHeight()
  {
    photoTableView.setRowHeight(photoTableView.tableColumnWithIdentifier("image").width());
  }

  private void fadeIn(NSView view)
  {
    // currentView is updated after the fade so the next transition starts from the view now shown.
    if (view != currentView) {
      ViewFader.fade(currentView, view, false);
      currentView = view;
    }
  }

}
