// Stand-in for Apple's Cocoa-Java bridge: the open panel, shown as a sheet; it ends with the
// chosen path (return code 1) or a cancel (0).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSSelector;

public class NSOpenPanel extends NSPanel {
    private String message = "";
    private String filename;

    public static NSOpenPanel openPanel() { return new NSOpenPanel(); }

    public void setAllowsMultipleSelection(boolean allows) {
    }

    public void setCanChooseDirectories(boolean can) {
    }

    public void setCanChooseFiles(boolean can) {
    }

    public void setResolvesAliases(boolean resolves) {
    }

    public String message() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String filename() { return filename; }

    public void beginSheetForDirectory(String path, String name, NSArray fileTypes, NSWindow docWindow, Object modalDelegate, NSSelector didEnd, Object contextInfo) {
        NSApplication.sharedApplication().beginSheet(this, docWindow, modalDelegate, didEnd, contextInfo);
    }

    /** What a person's choice does: a path, or null for Cancel. */
    void choose(String path) {
        filename = path;
        NSApplication.sharedApplication().endSheet(this, path == null ? 0 : 1);
    }
}
