// Stand-in for Apple's Cocoa-Java bridge: a sorted set of row indexes.
package com.apple.cocoa.foundation;

import java.util.TreeSet;

public class NSIndexSet extends NSObject {
    final TreeSet indexes = new TreeSet();

    public NSIndexSet() {
    }

    public NSIndexSet(int index) {
        indexes.add(index);
    }

    public NSIndexSet(NSIndexSet set) {
        indexes.addAll(set.indexes);
    }

    public int count() { return indexes.size(); }

    /** -1 (NSNotFound) when empty */
    public int firstIndex() { return indexes.isEmpty() ? -1 : (Integer) indexes.first(); }

    public int lastIndex() { return indexes.isEmpty() ? -1 : (Integer) indexes.last(); }

    public int indexGreaterThanIndex(int index) {
        Object next = indexes.higher(index);
        return next == null ? -1 : (Integer) next;
    }
}
