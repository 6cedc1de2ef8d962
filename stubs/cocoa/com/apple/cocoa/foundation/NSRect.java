// Stand-in for Apple's Cocoa-Java bridge: an origin and a size.
package com.apple.cocoa.foundation;

public class NSRect {
    private final float x, y, width, height;

    public NSRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public NSRect(NSPoint origin, NSSize size) {
        this(origin.x(), origin.y(), size.width(), size.height());
    }

    public float x() { return x; }

    public float y() { return y; }

    public float width() { return width; }

    public float height() { return height; }

    public NSPoint origin() { return new NSPoint(x, y); }

    public NSSize size() { return new NSSize(width, height); }

    /**
     * Whole numbers print as floats, such as 0.0, unlike Cocoa's rect strings, which print 0.
     */
    public String toString() {
        return "{{" + x + ", " + y + "}, {" + width + ", " + height + "}}";
    }
}
