// Stand-in for Apple's Cocoa-Java bridge: a text cell of a table.
package com.apple.cocoa.application;

public class NSTextFieldCell extends NSCell {
    public void setTextColor(NSColor color) {
    }
}
