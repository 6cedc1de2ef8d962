// Stand-in for Apple's Cocoa-Java bridge: a tab view; each subview is one tab's view, named by the
// nib's identifiers in order, and only the selected one shows.
package com.apple.cocoa.application;

import java.util.Arrays;
import java.util.List;

public class NSTabView extends NSView {
    private List identifiers = Arrays.asList();

    /** The tabs' identifiers, comma-separated, as the nib gives them. */
    public void setIdentifiers(String identifiers) { this.identifiers = Arrays.asList(identifiers.split(",")); }

    public void selectTabViewItemWithIdentifier(Object identifier) {
        selectTabViewItemAtIndex(identifiers.indexOf(identifier));
    }

    public void selectTabViewItemAtIndex(int index) {
        for (int i = 0; i < subviews.size(); i++) {
            ((NSView) subviews.get(i)).setHidden(i != index);
        }
    }
}
