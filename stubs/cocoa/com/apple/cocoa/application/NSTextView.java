// Stand-in for Apple's Cocoa-Java bridge: a text view; typing tells its delegate textDidChange.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSNotification;

public class NSTextView extends NSView {
    private String string = "";
    private Object delegate;

    public String string() { return string; }

    public void setString(String string) { this.string = string; }

    public void setFont(NSFont font) {
    }

    public void setDelegate(Object delegate) { this.delegate = delegate; }

    /**
     * Ignored here, unlike Cocoa; type still changes a non-editable view.
     */
    public void setEditable(boolean editable) {
    }

    void type(String text) {
        setString(text);
        NSApplication.send(delegate, "textDidChange", new NSNotification("NSTextDidChangeNotification", this));
    }
}
