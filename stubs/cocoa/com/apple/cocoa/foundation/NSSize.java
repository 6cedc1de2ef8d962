// Stand-in for Apple's Cocoa-Java bridge: a width and a height.
package com.apple.cocoa.foundation;

public class NSSize {
    private final float width, height;

    public NSSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public NSSize(NSSize size) {
        this(size.width, size.height);
    }

    public float width() { return width; }

    public float height() { return height; }

    public String toString() {
        return "{" + width + ", " + height + "}";
    }
}
