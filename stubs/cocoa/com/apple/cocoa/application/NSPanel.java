// Stand-in for Apple's Cocoa-Java bridge: a panel, a window that does not become the main window.
package com.apple.cocoa.application;

public class NSPanel extends NSWindow {
    public boolean canBecomeMainWindow() { return false; }
}
