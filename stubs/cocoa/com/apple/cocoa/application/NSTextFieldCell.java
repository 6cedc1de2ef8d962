// Stand-in for Apple's Cocoa-Java bridge: a text cell of a table.
package com.apple.cocoa.application;

public class NSTextFieldCell extends NSCell {
    private NSColor textColor;

    public void setTextColor(NSColor color) { textColor = color; }
}
