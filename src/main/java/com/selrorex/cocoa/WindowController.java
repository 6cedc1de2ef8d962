/*
 * Manages the app's main, theme editor and purchase windows. awakeFromNib sets up autosave and
 * Windows menu exclusion, and makes this object the delegate of the first two windows. The show
 * actions bring a window to the front. The delegate callbacks keep the Windows menu check marks
 * current and stop the main window from resizing while publishing. setPublishing sets that flag,
 * which windowWillResize reads, and resizes the main window by a change in content size.
 */
package com.selrorex.cocoa;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;
import com.selrorex.util.Log;

public class WindowController extends NSObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constructor call sets this, so getInstance returns the last instance built, or null
	 * before any is built.
	 */
	private static WindowController instance;
	
	private boolean publishing;
	
	private NSWindow selrorexWindow;
	private NSWindow themeEditorWindow;
	private NSWindow purchaseWindow;
	
	public WindowController () {
		instance = this;
	}
	
	/**
	 * The window fields are never assigned in this class, so they must be filled in before this
	 * runs. purchaseWindow gets no delegate, so its key changes never update the menu.
	 */
	public void awakeFromNib () {
		selrorexWindow.setFrameAutosaveName ("mainView");
		
		selrorexWindow.setExcludedFromWindowsMenu (true);
		themeEditorWindow.setExcludedFromWindowsMenu (true);
		
		selrorexWindow.setDelegate (this);
		themeEditorWindow.setDelegate (this);
	}

	public NSWindow getMainWindow () {
		return selrorexWindow;
	}
	
	public void showSelrorex (final Object sender) {
		selrorexWindow.makeKeyAndOrderFront (null);
	}
	
	public void showThemeEditor (final Object sender) {
		themeEditorWindow.makeKeyAndOrderFront (null);
	}
	
	public void showPurchaser (final Object sender) {
		purchaseWindow.makeKeyAndOrderFront (null);
	}
	
	public void openConsole (final Object sender) throws Exception {
		Log.openConsole();
	}

	
	/* window delegate events */
	
	public void windowDidBecomeKey (NSNotification n) {
		// Fires for either delegated window and refreshes both check marks, so only the key
		// window's item is on.
		setWindowMenuState();
	}

	public NSSize windowWillResize (NSWindow sender, NSSize proposedFrameSize) {
		// While publishing, a resize of the main window is refused by returning its current size.
		// Other windows, or any window when not publishing, take the proposed size.
		return (sender == selrorexWindow && publishing ? sender.frame ().size () : proposedFrameSize);
	}
	
	public void setPublishing(boolean publishing, NSSize oldContentSize, NSSize newContentSize) {
		this.publishing = publishing;
		
		// Clearing the autosave name keeps the temporary publishing frame from being saved as
		// "mainView".
		if (publishing) {
			selrorexWindow.setFrameAutosaveName ("");
		}
		
		// resize the window by the content size change, keeping its x position and top edge in place
		
		Log.logln ("resizing selrorex window");

		// Frame origins sit at the bottom left, so holding the top edge means raising y by the
		// drop in height. Example: a frame at y 100 sized 800x600, with content going from 700x500
		// to 500x300, becomes 600x400 at y 300, and its top edge stays at 700.
		float newW = selrorexWindow.frame ().size ().width () -(oldContentSize.width () -newContentSize.width ());
		float newH = selrorexWindow.frame ().size ().height ()-(oldContentSize.height ()-newContentSize.height ());
		float newX = selrorexWindow.frame ().x ();
		float newY = selrorexWindow.frame ().y () + oldContentSize.height () - newContentSize.height ();
		
		NSRect newFrameRect = new NSRect (newX, newY, newW, newH);
		selrorexWindow.setFrame (newFrameRect, true, true);
		
		if (!publishing) {
			// The restored frame is saved first, then autosave resumes under the same name.
			selrorexWindow.saveFrameUsingName ("mainView");
			selrorexWindow.setFrameAutosaveName ("mainView");
		}
	}
	
	
	private void setWindowMenuState () {
		NSApplication.sharedApplication ().windowsMenu ().itemWithTag (1).setState (selrorexWindow.isKeyWindow () ? NSCell.OnState : NSCell.OffState);
		NSApplication.sharedApplication ().windowsMenu ().itemWithTag (2).setState (themeEditorWindow.isKeyWindow () ? NSCell.OnState : NSCell.OffState);
	}

	public static WindowController getInstance() {
		return instance;
	}
	
}
