// Stand-in for Apple's Cocoa-Java bridge: a menu of items.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NSMenu extends NSObject {
    final List items = new ArrayList();
    private String title = "";

    public String title() { return title; }

    public void setTitle(String title) { this.title = title; }

    /**
     * No check that the item already belongs to another menu, unlike Cocoa, which raises an
     * exception.
     */
    public void addItem(NSMenuItem item) { items.add(item); }

    public NSMenuItem itemWithTag(int tag) {
        for (Iterator i = items.iterator(); i.hasNext();) {
            NSMenuItem item = (NSMenuItem) i.next();
            if (item.tag() == tag) {
                return item;
            }
        }
        return null;
    }
}
