// Stand-in for Apple's Cocoa-Java bridge: a set of row indexes that can be changed.
package com.apple.cocoa.foundation;

public class NSMutableIndexSet extends NSIndexSet {
    public NSMutableIndexSet() {
    }

    public NSMutableIndexSet(NSIndexSet set) {
        super(set);
    }

    public void addIndex(int index) { indexes.add(index); }
}
