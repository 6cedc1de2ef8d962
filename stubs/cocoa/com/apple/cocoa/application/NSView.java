// Stand-in for Apple's Cocoa-Java bridge: a view with a frame, hidden or shown, in a tree of
// subviews whose root belongs to a window. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;

import java.util.ArrayList;
import java.util.List;

public class NSView extends NSObject {
    private NSRect frame = new NSRect(0, 0, 0, 0);
    private boolean hidden;
    private NSView superview;
    final List subviews = new ArrayList();
    NSWindow window;

    public NSRect frame() { return frame; }

    public void setFrame(NSRect frame) { this.frame = frame; }

    public NSRect bounds() { return new NSRect(0, 0, frame.width(), frame.height()); }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public NSView superview() { return superview; }

    public void addSubview(NSView view) {
        view.removeFromSuperview();
        view.superview = this;
        subviews.add(view);
    }

    public void removeFromSuperview() {
        if (superview != null) {
            superview.subviews.remove(this);
            superview = null;
        }
    }

    public NSWindow window() {
        return superview != null ? superview.window() : window;
    }

    public void setToolTip(String toolTip) {
    }
}
