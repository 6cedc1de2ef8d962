// Stand-in for Apple's Cocoa-Java bridge: a window with a content view, a delegate and a frame.
// Showing, closing and becoming key follow Cocoa; nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;

public class NSWindow extends NSObject {
    private NSRect frame = new NSRect(0, 0, 0, 0);
    private NSView contentView;
    private Object delegate;
    private String title = "";
    private Object firstResponder;
    boolean visible;
    NSWindow attachedSheet, sheetParent;
    Object sheetDelegate, sheetContext;
    NSSelector sheetDidEnd;

    public NSWindow() {
        setContentView(new NSView());
    }

    public NSView contentView() { return contentView; }

    public void setContentView(NSView view) {
        contentView = view;
        view.window = this;
        view.setFrame(new NSRect(0, 0, frame.width(), frame.height()));
    }

    public Object delegate() { return delegate; }

    public void setDelegate(Object delegate) { this.delegate = delegate; }

    public String title() { return title; }

    public void setTitle(String title) { this.title = title; }

    public NSRect frame() { return frame; }

    public void setFrame(NSRect frame, boolean display, boolean animate) {
        this.frame = frame;
        contentView.setFrame(new NSRect(0, 0, frame.width(), frame.height()));
    }

    public void setContentSize(NSSize size) {
        // The frame's size equals the content size here, while Cocoa adds the title bar.
        setFrame(new NSRect(frame.origin(), size), false, false);
    }

    /**
     * Saves nothing, while Cocoa stores the frame in the user defaults under this name.
     */
    public void setFrameAutosaveName(String name) {
    }

    public void saveFrameUsingName(String name) {
    }

    public void setExcludedFromWindowsMenu(boolean excluded) {
    }

    public boolean makeFirstResponder(Object responder) {
        firstResponder = responder;
        return true;
    }

    public boolean isKeyWindow() { return NSApplication.sharedApplication().keyWindow() == this; }

    public boolean canBecomeMainWindow() { return true; }

    public void makeKeyAndOrderFront(Object sender) {
        NSApplication.sharedApplication().orderFront(this);
    }

    public void orderOut(Object sender) {
        NSApplication.sharedApplication().orderOut(this);
    }

    /** The delegate hears windowWillClose; closing the last window may end the program. */
    public void performClose(Object sender) {
        // Unlike Cocoa, the delegate is not asked windowShouldClose first, so nothing can refuse
        // the close.
        NSApplication.send(delegate, "windowWillClose", new NSNotification("NSWindowWillCloseNotification", this));
        orderOut(sender);
        NSApplication.sharedApplication().windowClosed();
    }

}
