// Stand-in for Apple's Cocoa-Java bridge: a text field or label.
package com.apple.cocoa.application;

public class NSTextField extends NSControl {
    private NSColor textColor;

    public NSColor textColor() { return textColor; }

    public void setTextColor(NSColor color) { textColor = color; }
}
