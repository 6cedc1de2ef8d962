// Stand-in for Apple's Cocoa-Java bridge: a pop-up button of titled items, one selected.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NSPopUpButton extends NSButton {
    final List items = new ArrayList();
    private NSMenuItem selected;

    public void removeAllItems() {
        items.clear();
        selected = null;
    }

    /**
     * Duplicate titles are kept here, unlike Cocoa, which removes an existing item with the same
     * title before adding the new one at the end.
     */
    public void addItem(String title) {
        items.add(new NSMenuItem(title));
        if (selected == null) {
            selected = (NSMenuItem) items.get(0);
        }
    }

    public void addItemsWithTitles(NSArray titles) {
        for (int i = 0; i < titles.count(); i++) {
            addItem((String) titles.objectAtIndex(i));
        }
    }

    public void removeItemWithTitle(String title) {
        NSMenuItem item = itemWithTitle(title);
        items.remove(item);
        if (item == selected) {
            selected = items.isEmpty() ? null : (NSMenuItem) items.get(0);
        }
    }

    public void selectItemWithTitle(String title) {
        selected = itemWithTitle(title);
    }

    public NSMenuItem selectedItem() { return selected; }

    public NSMenuItem itemWithTitle(String title) {
        for (Iterator i = items.iterator(); i.hasNext();) {
            NSMenuItem item = (NSMenuItem) i.next();
            if (item.title().equals(title)) {
                return item;
            }
        }
        return null;
    }
}
