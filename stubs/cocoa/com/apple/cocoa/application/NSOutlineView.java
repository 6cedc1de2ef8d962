// Stand-in for Apple's Cocoa-Java bridge: an outline whose rows are the data source's children
// of null, then of each expanded item. Expanded items are remembered by the data source's
// persistent object where it gives one, so they stay expanded when the items are made anew.
package com.apple.cocoa.application;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSOutlineView extends NSTableView {
    private final Set expanded = new HashSet();

    public void setAutoresizesOutlineColumn(boolean resizes) {
    }

    public void setAutosaveExpandedItems(boolean save) {
    }

    public int numberOfRows() { return rows(null, 0, null).size(); }

    public Object itemAtRow(int row) {
        List rows = rows(null, 0, null);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The depth of each row, for the console. */
    List levels() {
        List levels = new ArrayList();
        rows(null, 0, levels);
        return levels;
    }

    public boolean isItemExpanded(Object item) { return expanded.contains(key(item)); }

    public void expandItem(Object item) {
        if (Boolean.TRUE.equals(NSApplication.send(dataSource(), "outlineViewIsItemExpandable", this, item))) {
            expanded.add(key(item));
        }
    }

    public void expandItemAndChildren(Object item, boolean children) {
        expandItem(item);
        for (int i = 0; children && i < childCount(item); i++) {
            expandItemAndChildren(child(item, i), true);
        }
    }

    public void reloadItemAndChildren(Object item, boolean children) {
    }

    String selectionDidChange() { return "outlineViewSelectionDidChange"; }

    Object objectValue(NSTableColumn column, int row) {
        return NSApplication.send(dataSource(), "outlineViewObjectValueForItem", this, column, itemAtRow(row));
    }

    private List rows(Object item, int level, List levels) {
        List rows = new ArrayList();
        for (int i = 0; i < childCount(item); i++) {
            Object child = child(item, i);
            rows.add(child);
            if (levels != null) levels.add(new Integer(level));
            if (isItemExpanded(child)) rows.addAll(rows(child, level + 1, levels));
        }
        return rows;
    }

    private int childCount(Object item) {
        Object count = NSApplication.send(dataSource(), "outlineViewNumberOfChildrenOfItem", this, item);
        return count == null ? 0 : ((Number) count).intValue();
    }

    private Object child(Object item, int index) {
        return NSApplication.send(dataSource(), "outlineViewChildOfItem", this, new Integer(index), item);
    }

    private Object key(Object item) {
        Object key = NSApplication.send(dataSource(), "outlineViewPersistentObjectForItem", this, item);
        return key != null ? key : item;
    }
}
