// Stand-in for Apple's Cocoa-Java bridge: a text field or label.
package com.apple.cocoa.application;

public class NSTextField extends NSControl {
    public void setTextColor(NSColor color) {
    }
}
