// Part of the stand-in for Apple's Cocoa-Java bridge: the console, the stand-in's screen and
// mouse. It reads commands on standard input, runs each on the main run loop as a person's click
// or keystroke would arrive, and prints what a person would see, then "ok" or "error: ...".
// Objects are named as in the main nib.
//   show                        the visible windows with their visible views, controls, rows,
//                               drawers and sheets, and the menus
//   click NAME                  a button, segmented control or menu item
//   type NAME TEXT              into a text field or text view (its delegate hears of it)
//   select NAME ROW             a table or outline row, by number or by the text it shows
//   choose NAME TITLE           a pop-up item or a matrix cell
//   edit NAME ROW COLUMN VALUE  a table cell
//   answer CODE                 the alert sheet: 1 default, 0 alternate, -1 other button
//   panel PATH | panel cancel   the open panel's sheet
//   close NAME                  a window, as its close button does
//   resize NAME WIDTH HEIGHT    a window, as dragging its corner does
//   wait NAME TEXT              until NAME shows TEXT, for scripts (60 seconds at most)
// The end of the input quits the program.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

class Console implements Runnable {
    private final NSApplication app;

    Console(NSApplication app) {
        this.app = app;
    }

    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                try {
                    System.out.print(line.startsWith("wait ") ? await(line.split(" ", 3)) : onMain(line));
                    System.out.println("ok");
                } catch (Exception e) {
                    Throwable t = e instanceof ExecutionException ? e.getCause() : e;
                    while (t.getCause() != null) t = t.getCause();
                    System.out.println("error: " + t);
                }
                System.out.flush();
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        app.mainRunLoop.perform(() -> app.terminate(null), 0);
    }

    private String onMain(String line) throws Exception {
        CompletableFuture result = new CompletableFuture();
        app.mainRunLoop.perform(() -> {
            try {
                result.complete(execute(line));
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        }, 0);
        return (String) result.get();
    }

    private String await(String[] words) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            shown = onMain("render " + words[1]);
            if (shown.contains(words[2])) return "";
            Thread.sleep(100);
        }
        throw new IllegalStateException("timed out: " + words[1] + " shows " + shown);
    }

    private String execute(String line) throws Exception {
        String[] w = line.split(" ", 3);
        String rest = w.length > 2 ? w[2] : "";
        if (w[0].equals("show")) return show();
        if (w[0].equals("answer")) {
            alert().answer(Integer.parseInt(w[1]));
            return "";
        }
        if (w[0].equals("panel")) {
            NSWindow sheet = sheet(NSOpenPanel.class);
            ((NSOpenPanel) sheet).choose(line.substring(6).equals("cancel") ? null : line.substring(6));
            return "";
        }
        if (w[0].equals("render")) {
            if (w[1].equals("alert")) return findSheet(NSAlertPanel.class) == null ? "" : describe(findSheet(NSAlertPanel.class));
            Object o = NibLoader.get(w[1]);
            StringBuffer b = new StringBuffer();
            if (o instanceof NSWindow) window(b, (NSWindow) o);
            else if (shown(o)) view(b, (NSView) o, "");
            return b.toString();
        }
        Object o = NibLoader.get(w[1]);
        if (w[0].equals("close")) {
            ((NSWindow) o).performClose(null);
        } else if (w[0].equals("resize")) {
            NSWindow window = (NSWindow) o;
            String[] size = rest.split(" ");
            Object answer = NSApplication.send(window.delegate(), "windowWillResize", window, new NSSize(Float.parseFloat(size[0]), Float.parseFloat(size[1])));
            NSSize s = answer != null ? (NSSize) answer : new NSSize(Float.parseFloat(size[0]), Float.parseFloat(size[1]));
            // The frame's origin, which is its bottom-left corner in Cocoa's coordinates, stays
            // fixed, so a height change moves the top edge; dragging the lower-right corner in
            // Cocoa keeps the top-left corner in place instead.
            window.setFrame(new NSRect(window.frame().origin(), s), true, false);
        } else if (o instanceof NSMenuItem) {
            ((NSMenuItem) o).choose();
        } else {
            usable(w[1], o);
            if (w[0].equals("click")) {
                ((NSControl) o).performClick(null);
            } else if (w[0].equals("type")) {
                if (o instanceof NSTextView) ((NSTextView) o).type(rest);
                else ((NSControl) o).type(rest);
            } else if (w[0].equals("select")) {
                ((NSTableView) o).selectRow(row((NSTableView) o, rest), false);
            } else if (w[0].equals("choose")) {
                choose(o, rest);
            } else if (w[0].equals("edit")) {
                String[] e = line.split(" ", 5);
                NSTableView table = (NSTableView) o;
                if (!table.edit(Integer.parseInt(e[2]), table.tableColumnWithIdentifier(e[3]), e.length > 4 ? e[4] : "")) {
                    throw new IllegalStateException("the cell cannot be edited");
                }
            } else {
                throw new IllegalArgumentException("unknown command " + w[0]);
            }
        }
        return "";
    }

    private void choose(Object o, String title) {
        if (o instanceof NSPopUpButton) {
            NSPopUpButton popup = (NSPopUpButton) o;
            if (popup.itemWithTitle(title) == null) throw new IllegalArgumentException("no item " + title);
            popup.selectItemWithTitle(title);
            popup.sendAction();
            return;
        }
        NSMatrix matrix = (NSMatrix) o;
        for (Iterator i = matrix.cells.iterator(); i.hasNext();) {
            NSCell cell = (NSCell) i.next();
            if (cell.title().equals(title)) {
                matrix.selectCell(cell);
                matrix.sendAction();
                return;
            }
        }
        throw new IllegalArgumentException("no cell " + title);
    }

    /** A row by number, or the first row one of whose columns shows the text. */
    private int row(NSTableView table, String text) {
        if (text.matches("-?[0-9]+")) return Integer.parseInt(text);
        for (int row = 0; row < table.numberOfRows(); row++) {
            for (Iterator i = table.columns.iterator(); i.hasNext();) {
                if (text.equals(String.valueOf(table.objectValue((NSTableColumn) i.next(), row)).trim())) return row;
            }
        }
        throw new IllegalArgumentException("no row shows " + text);
    }

    private void usable(String name, Object o) {
        if (!shown(o)) throw new IllegalStateException(name + " is not shown");
        if (o instanceof NSControl && !((NSControl) o).isEnabled()) throw new IllegalStateException(name + " is disabled");
        NSWindow window = ((NSView) o).window();
        if (window != null && window.attachedSheet != null && window.attachedSheet.visible) {
            throw new IllegalStateException(name + " is behind a sheet");
        }
    }

    private boolean shown(Object o) {
        NSView view = (NSView) o;
        for (; view.superview() != null; view = view.superview()) {
            if (view.isHidden()) return false;
        }
        if (view.isHidden() || view.window == null || !view.window.visible) return false;
        if (view == view.window.contentView()) return true;
        for (Iterator i = NibLoader.objects.values().iterator(); i.hasNext();) {
            Object drawer = i.next();
            if (drawer instanceof NSDrawer && ((NSDrawer) drawer).contentView() == view) {
                return ((NSDrawer) drawer).state() == NSDrawer.OpenState;
            }
        }
        return false;
    }

    private NSWindow sheet(Class kind) {
        NSWindow sheet = findSheet(kind);
        if (sheet == null) throw new IllegalStateException("no " + kind.getSimpleName() + " sheet is open");
        return sheet;
    }

    private NSWindow findSheet(Class kind) {
        for (int i = app.windows.size() - 1; i >= 0; i--) {
            NSWindow sheet = ((NSWindow) app.windows.get(i)).attachedSheet;
            if (kind.isInstance(sheet)) return sheet;
        }
        return null;
    }

    private NSAlertPanel alert() { return (NSAlertPanel) sheet(NSAlertPanel.class); }

    private String show() {
        StringBuffer b = new StringBuffer();
        for (Iterator i = app.windows.iterator(); i.hasNext();) {
            window(b, (NSWindow) i.next());
        }
        for (Iterator i = NibLoader.objects.values().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof NSMenu) {
                b.append("menu ").append(NibLoader.names.get(o)).append(":");
                for (Iterator items = ((NSMenu) o).items.iterator(); items.hasNext();) {
                    NSMenuItem item = (NSMenuItem) items.next();
                    b.append(" ").append(NibLoader.names.get(item)).append(item.state() == NSCell.OnState ? "[x]" : "");
                }
                b.append("\n");
            }
        }
        return b.toString();
    }

    private void window(StringBuffer b, NSWindow window) {
        if (!window.visible) return;
        b.append("window ").append(NibLoader.names.get(window)).append(" \"").append(window.title()).append("\" ")
            .append(size(window.frame().size())).append(window.isKeyWindow() ? " key" : "").append("\n");
        view(b, window.contentView(), "  ");
        for (Iterator i = NibLoader.objects.values().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof NSDrawer && ((NSDrawer) o).parentWindow() == window && ((NSDrawer) o).state() == NSDrawer.OpenState) {
                b.append("  drawer ").append(NibLoader.names.get(o)).append(" ").append(size(((NSDrawer) o).contentSize())).append("\n");
                view(b, ((NSDrawer) o).contentView(), "    ");
            }
        }
        NSWindow sheet = window.attachedSheet;
        if (sheet != null && sheet.visible) {
            b.append("  ").append(describe(sheet)).append("\n");
            view(b, sheet.contentView(), "    ");
        }
    }

    private String describe(NSWindow sheet) {
        if (sheet instanceof NSAlertPanel) {
            NSAlertPanel alert = (NSAlertPanel) sheet;
            StringBuffer b = new StringBuffer(alert.critical ? "alert critical \"" : "alert \"");
            b.append(alert.title()).append("\" \"").append(alert.message).append("\"");
            for (int i = 0; i < 3; i++) {
                if (alert.buttons[i] != null) b.append(" [").append(alert.buttons[i]).append("]");
            }
            return b.toString();
        }
        if (sheet instanceof NSOpenPanel) return "openpanel \"" + ((NSOpenPanel) sheet).message() + "\"";
        return "sheet " + NibLoader.names.get(sheet);
    }

    private void view(StringBuffer b, NSView view, String indent) {
        if (view.isHidden()) return;
        String line = describe(view);
        if (line != null) {
            b.append(indent).append(line);
            if (view instanceof NSControl && !((NSControl) view).isEnabled()) b.append(" disabled");
            b.append("\n");
            indent += "  ";
        }
        if (view instanceof NSTableView) rows(b, (NSTableView) view, indent);
        for (Iterator i = view.subviews.iterator(); i.hasNext();) {
            view(b, (NSView) i.next(), indent);
        }
    }

    private String describe(NSView v) {
        String name = (String) NibLoader.names.get(v);
        if (v instanceof NSPopUpButton) {
            NSPopUpButton p = (NSPopUpButton) v;
            StringBuffer b = new StringBuffer("popup " + name + " \"" + (p.selectedItem() == null ? "" : p.selectedItem().title()) + "\" (");
            for (Iterator i = p.items.iterator(); i.hasNext();) {
                b.append(((NSMenuItem) i.next()).title()).append(i.hasNext() ? " | " : ")");
            }
            return b.toString();
        }
        if (v instanceof NSButton) {
            NSButton button = (NSButton) v;
            return "button " + name + " \"" + button.title() + "\"" + (button.isSwitch() ? (button.state() == NSCell.OnState ? " [x]" : " [ ]") : "");
        }
        // Only segment 0's label is printed, though a Cocoa segmented control can hold several
        // segments.
        if (v instanceof NSSegmentedControl) return "segment " + name + " \"" + ((NSSegmentedControl) v).labelForSegment(0) + "\"";
        if (v instanceof NSTextField) return "field " + name + " \"" + ((NSTextField) v).stringValue() + "\"";
        if (v instanceof NSImageView) return "image " + name + " " + ((NSImageView) v).image();
        if (v instanceof NSOutlineView) return "outline " + name;
        if (v instanceof NSTableView) return "table " + name;
        if (v instanceof NSTextView) return "text " + name + " \"" + ((NSTextView) v).string() + "\"";
        if (v instanceof NSProgressIndicator) {
            NSProgressIndicator p = (NSProgressIndicator) v;
            return "progress " + name + " " + Math.round(p.doubleValue()) + (p.isAnimating() ? " spinning" : "");
        }
        if (v instanceof NSMatrix) {
            StringBuffer b = new StringBuffer("matrix " + name + " (");
            for (Iterator i = ((NSMatrix) v).cells.iterator(); i.hasNext();) {
                NSCell cell = (NSCell) i.next();
                b.append(cell.title()).append(cell == ((NSMatrix) v).selectedCell() ? "*" : "").append(i.hasNext() ? " | " : ")");
            }
            return b.toString();
        }
        return name == null ? null : "view " + name;
    }

    private void rows(StringBuffer b, NSTableView table, String indent) {
        List levels = table instanceof NSOutlineView ? ((NSOutlineView) table).levels() : null;
        int selected = table.selectedRow();
        for (int row = 0; row < table.numberOfRows(); row++) {
            StringBuffer line = new StringBuffer(indent).append(row == selected ? "> #" : "  #").append(row).append(" ");
            for (int l = levels == null ? 0 : ((Integer) levels.get(row)).intValue(); l > 0; l--) line.append("  ");
            for (Iterator i = table.columns.iterator(); i.hasNext();) {
                Object value = table.objectValue((NSTableColumn) i.next(), row);
                line.append(value == null ? "" : String.valueOf(value).trim()).append(i.hasNext() ? " | " : "");
            }
            b.append(line.toString().replaceAll("[ |]+$", "")).append("\n");
        }
    }

    private static String size(NSSize size) {
        return Math.round(size.width()) + "x" + Math.round(size.height());
    }
}
