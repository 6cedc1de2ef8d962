// Stand-in for Apple's Cocoa-Java bridge: a menu item with its title, tag, state, and the target
// and action that choosing it sends.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

public class NSMenuItem extends NSObject {
    private String title = "";
    private int tag, state;
    private Object target;
    private NSSelector action;

    public NSMenuItem() {
    }

    public NSMenuItem(String title) { this.title = title; }

    public String title() { return title; }

    public void setTitle(String title) { this.title = title; }

    public int tag() { return tag; }

    public void setTag(int tag) { this.tag = tag; }

    public int state() { return state; }

    public void setState(int state) { this.state = state; }

    public void setTarget(Object target) { this.target = target; }

    public void setAction(NSSelector action) { this.action = action; }

    void choose() {
        NSApplication.sharedApplication().sendActionToTargetFromSender(action, target, this);
    }
}
