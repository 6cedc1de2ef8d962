// Stand-in for Apple's Cocoa-Java bridge: an image, named from the program's resources or read
// from a file; it keeps its name for the console and draws nothing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSize;

import java.io.File;

public class NSImage extends NSObject {
    private final String name;

    private NSImage(String name) {
        this.name = name;
    }

    public NSImage(String path, boolean byReference) {
        this(new File(path).getName());
    }

    public NSImage(NSData data) {
        this("data");
    }

    /** The program's image resource of that name, or null where there is none. */
    public static NSImage imageNamed(String name) {
        return NSImage.class.getResource("/" + name + ".png") == null ? null : new NSImage(name);
    }

    public String name() { return name; }

    public void lockFocus() {
    }

    public void unlockFocus() {
    }

    public void setScalesWhenResized(boolean scales) {
    }

    public void setSize(NSSize size) {
    }

    public NSData TIFFRepresentation() { return new NSData(new byte[0]); }

    public String toString() { return name; }
}
