// Stand-in for Apple's Cocoa-Java bridge: a string with attributes, which are not drawn here.
package com.apple.cocoa.foundation;

public class NSAttributedString extends NSObject {
    private final String string;

    public NSAttributedString(String string, NSDictionary attributes) {
        this.string = string;
    }

    public String string() { return string; }
}
