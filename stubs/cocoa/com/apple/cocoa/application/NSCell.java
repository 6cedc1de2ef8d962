// Stand-in for Apple's Cocoa-Java bridge: a cell, such as a matrix's radio button.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSCell extends NSObject {
    public static final int OffState = 0;
    public static final int OnState = 1;

    private String title = "";
    private int tag;

    public String title() { return title; }

    public void setTitle(String title) { this.title = title; }

    public int tag() { return tag; }

    public void setTag(int tag) { this.tag = tag; }

    public void setImage(NSImage image) {
    }
}
