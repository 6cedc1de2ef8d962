// Stand-in for Apple's Cocoa-Java bridge: a matrix of cells, one of them selected.
package com.apple.cocoa.application;

import java.util.ArrayList;
import java.util.List;

public class NSMatrix extends NSControl {
    final List cells = new ArrayList();
    private NSCell selected;

    /** The nib's cells, in order; the first is selected. */
    void addCell(NSCell cell) {
        cells.add(cell);
        if (selected == null) {
            selected = cell;
        }
    }

    public NSCell selectedCell() { return selected; }

    public void selectCell(NSCell cell) { selected = cell; }
}
