// Stand-in for Apple's Cocoa-Java bridge: a drawer on a window's edge, open (state 2) or closed
// (state 0); closing tells the delegate drawerDidClose.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

public class NSDrawer extends NSObject {
    public static final int ClosedState = 0;
    public static final int OpenState = 2;

    private final NSView contentView = new NSView();
    private NSWindow parentWindow;
    private Object delegate;
    private int state = ClosedState;

    public NSView contentView() { return contentView; }

    public NSWindow parentWindow() { return parentWindow; }

    public void setParentWindow(NSWindow window) {
        parentWindow = window;
        contentView.window = window;
    }

    public void setDelegate(Object delegate) { this.delegate = delegate; }

    public int state() { return state; }

    public NSSize contentSize() { return contentView.frame().size(); }

    public void setContentSize(NSSize size) { contentView.setFrame(new NSRect(0, 0, size.width(), size.height())); }

    /**
     * Opens at once and tells the delegate nothing, unlike Cocoa, which posts a drawer-did-open
     * notification.
     */
    public void open() { state = OpenState; }

    /**
     * The edge is ignored here; Cocoa opens the drawer on that edge.
     */
    public void openOnEdge(int edge) { open(); }

    public void close() {
        if (state != ClosedState) {
            state = ClosedState;
            NSApplication.send(delegate, "drawerDidClose", new NSNotification("NSDrawerDidCloseNotification", this));
        }
    }
}
