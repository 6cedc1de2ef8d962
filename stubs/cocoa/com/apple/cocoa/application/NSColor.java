// Stand-in for Apple's Cocoa-Java bridge: a named color; nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSColor extends NSObject {
    private final String name;

    private NSColor(String name) {
        this.name = name;
    }

    public static NSColor whiteColor() { return new NSColor("white"); }

    public static NSColor blackColor() { return new NSColor("black"); }

    public static NSColor redColor() { return new NSColor("red"); }

    public static NSColor disabledControlTextColor() { return new NSColor("gray"); }

    public static NSColor colorWithDeviceRGB(float red, float green, float blue, float alpha) {
        return new NSColor(red + "," + green + "," + blue + "," + alpha);
    }

    /**
     * Empty here, unlike Cocoa, where set makes this color the current fill and stroke color.
     */
    public void set() {
    }

    public String toString() { return name; }
}
