// Stand-in for Apple's Cocoa-Java bridge: a table that asks its data source for its rows and
// values, keeps a selection (its delegate hears of each change) and edits a cell through the
// delegate and the data source.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSIndexSet;
import com.apple.cocoa.foundation.NSMutableIndexSet;
import com.apple.cocoa.foundation.NSNotification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NSTableView extends NSControl {
    final List columns = new ArrayList();
    private Object dataSource;
    private NSIndexSet selection = new NSIndexSet();

    public Object dataSource() { return dataSource; }

    public void setDataSource(Object dataSource) { this.dataSource = dataSource; }

    public void addTableColumn(NSTableColumn column) { columns.add(column); }

    public NSTableColumn tableColumnWithIdentifier(Object identifier) {
        for (Iterator i = columns.iterator(); i.hasNext();) {
            NSTableColumn column = (NSTableColumn) i.next();
            if (identifier.equals(column.identifier())) {
                return column;
            }
        }
        return null;
    }

    public int numberOfRows() {
        Object rows = NSApplication.send(dataSource, "numberOfRowsInTableView", this);
        return rows == null ? 0 : ((Number) rows).intValue();
    }

    /** The rows are asked for again; selected rows past the end are dropped. */
    public void reloadData() {
        int rows = numberOfRows();
        NSMutableIndexSet kept = new NSMutableIndexSet();
        for (int i = selection.firstIndex(); i >= 0 && i < rows; i = selection.indexGreaterThanIndex(i)) {
            kept.addIndex(i);
        }
        selection = kept;
    }

    public int selectedRow() { return selection.lastIndex(); }

    public NSIndexSet selectedRowIndexes() { return new NSIndexSet(selection); }

    /** -1 clears the selection. */
    public void selectRow(int row, boolean extend) {
        NSMutableIndexSet set = extend ? new NSMutableIndexSet(selection) : new NSMutableIndexSet();
        if (row >= 0) {
            set.addIndex(row);
        }
        selectRowIndexes(set, false);
    }

    public void selectRowIndexes(NSIndexSet indexes, boolean extend) {
        selection = new NSIndexSet(indexes);
        NSApplication.send(delegate(), selectionDidChange(), new NSNotification("NSTableViewSelectionDidChangeNotification", this));
    }

    String selectionDidChange() { return "tableViewSelectionDidChange"; }

    public void scrollRowToVisible(int row) {
    }

    public void setRowHeight(float height) {
    }

    Object objectValue(NSTableColumn column, int row) {
        return NSApplication.send(dataSource, "tableViewObjectValueForLocation", this, column, new Integer(row));
    }

    /** What a person's edit does: the delegate may refuse, else the data source takes the value. */
    boolean edit(int row, NSTableColumn column, Object value) {
        if (Boolean.FALSE.equals(NSApplication.send(delegate(), "tableViewShouldEditLocation", this, column, new Integer(row)))) {
            return false;
        }
        NSApplication.send(dataSource, "tableViewSetObjectValueForLocation", this, value, column, new Integer(row));
        return true;
    }

}
