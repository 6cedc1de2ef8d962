// Stand-in for Apple's Cocoa-Java bridge: a control with a value, a delegate, and a target and
// action that a click sends.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;

public class NSControl extends NSView {
    private String stringValue = "";
    private boolean enabled = true;
    private Object delegate, target;
    private NSSelector action;
    private int tag;

    public String stringValue() { return stringValue; }

    public void setStringValue(String value) { stringValue = value; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public Object delegate() { return delegate; }

    public void setDelegate(Object delegate) { this.delegate = delegate; }

    public void setTarget(Object target) { this.target = target; }

    public void setAction(NSSelector action) { this.action = action; }

    public int tag() { return tag; }

    public void setTag(int tag) { this.tag = tag; }

    public void performClick(Object sender) {
        sendAction();
    }

    void sendAction() {
        if (action != null) {
            NSApplication.sharedApplication().sendActionToTargetFromSender(action, target, this);
        }
    }

    /** What typing does: the value changes and the delegate hears of it. */
    void type(String text) {
        setStringValue(text);
        NSApplication.send(delegate, "controlTextDidChange", new NSNotification("NSControlTextDidChangeNotification", this));
    }
}
