// Stand-in for Apple's Cocoa-Java bridge: an ordered list of objects.
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NSArray extends NSObject {
    final List list;

    public NSArray(Object[] objects) {
        list = new ArrayList(Arrays.asList(objects));
    }

    public int count() { return list.size(); }

    public Object objectAtIndex(int index) { return list.get(index); }

    public Enumeration objectEnumerator() { return Collections.enumeration(list); }

    /**
     * Gives Java's bracketed list text, unlike Cocoa's description, which wraps the items in
     * parentheses.
     */
    public String toString() { return list.toString(); }
}
