// Stand-in for Apple's Cocoa-Java bridge: the application. main loads the main nib named in
// Info.plist, sends awakeFromNib, orders front the windows visible at launch, starts the console
// (the stand-in's screen and mouse) and runs the main run loop until terminate. It keeps the
// visible windows, the key and main window and the sheets.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;

import java.util.ArrayList;
import java.util.List;

public class NSApplication extends NSObject {
    private static NSApplication shared;

    private Object delegate;
    private NSMenu windowsMenu;
    private NSWindow keyWindow, mainWindow;
    NSRunLoop mainRunLoop;
    /** visible windows, back to front */
    final List windows = new ArrayList();

    public static synchronized NSApplication sharedApplication() {
        if (shared == null) {
            shared = new NSApplication();
        }
        return shared;
    }

    public static void main(String[] args) {
        NSApplication app = sharedApplication();
        app.mainRunLoop = NSRunLoop.currentRunLoop();
        NibLoader.load(NSBundle.mainBundle().objectForInfoDictionaryKey("NSMainNibFile") + ".nib");
        new Thread(new Console(app), "console").start();
        app.mainRunLoop.run();
    }

    public Object delegate() { return delegate; }

    public void setDelegate(Object delegate) { this.delegate = delegate; }

    public NSMenu windowsMenu() { return windowsMenu; }

    public void setWindowsMenu(NSMenu menu) { windowsMenu = menu; }

    public NSWindow keyWindow() { return keyWindow; }

    public NSWindow mainWindow() { return mainWindow; }

    /** Invokes the selector on the target at once, on the calling thread. */
    public boolean sendActionToTargetFromSender(NSSelector action, Object target, Object sender) {
        NSSelector.invokeFitting(action, target, new Object[] { sender });
        return true;
    }

    public void terminate(Object sender) {
        send(delegate, "applicationWillTerminate", new NSNotification("NSApplicationWillTerminateNotification", this));
        System.exit(0);
    }

    public void beginSheet(NSWindow sheet, NSWindow docWindow, Object modalDelegate, NSSelector didEnd, Object contextInfo) {
        sheet.sheetParent = docWindow;
        sheet.sheetDelegate = modalDelegate;
        sheet.sheetDidEnd = didEnd;
        sheet.sheetContext = contextInfo;
        sheet.visible = true;
        if (docWindow != null) {
            docWindow.attachedSheet = sheet;
        }
    }

    public void endSheet(NSWindow sheet) {
        endSheet(sheet, 0);
    }

    /** The modal delegate's didEnd selector gets (sheet, return code, context). */
    public void endSheet(NSWindow sheet, int returnCode) {
        if (sheet.sheetParent != null && sheet.sheetParent.attachedSheet == sheet) {
            sheet.sheetParent.attachedSheet = null;
        }
        NSSelector didEnd = sheet.sheetDidEnd;
        sheet.sheetDidEnd = null;
        if (didEnd != null && sheet.sheetDelegate != null) {
            NSSelector.invokeFitting(didEnd, sheet.sheetDelegate, new Object[] { sheet, new Integer(returnCode), sheet.sheetContext });
        }
    }

    /** Shows the window in front and makes it key, and main where it can be. */
    void orderFront(NSWindow window) {
        windows.remove(window);
        windows.add(window);
        window.visible = true;
        if (keyWindow != window) {
            keyWindow = window;
            if (window.canBecomeMainWindow()) {
                mainWindow = window;
            }
            send(window.delegate(), "windowDidBecomeKey", new NSNotification("NSWindowDidBecomeKeyNotification", window));
        }
    }

    /** Hides the window; the frontmost window left becomes key, and the frontmost that can be main becomes main. */
    void orderOut(NSWindow window) {
        window.visible = false;
        windows.remove(window);
        if (mainWindow == window) {
            mainWindow = null;
            for (int i = windows.size() - 1; i >= 0 && mainWindow == null; i--) {
                if (((NSWindow) windows.get(i)).canBecomeMainWindow()) mainWindow = (NSWindow) windows.get(i);
            }
        }
        if (keyWindow == window) {
            keyWindow = null;
            if (!windows.isEmpty()) {
                orderFront((NSWindow) windows.get(windows.size() - 1));
            }
        }
    }

    /** After a window closes: with none left, the delegate may end the program. */
    void windowClosed() {
        if (windows.isEmpty() && Boolean.TRUE.equals(send(delegate, "applicationShouldTerminateAfterLastWindowClosed", this))) {
            terminate(this);
        }
    }

    /**
     * Sends a message to a delegate or data source that has a method of that name taking these
     * arguments; answers null when it has none.
     */
    static Object send(Object target, String method, Object... arguments) {
        NSSelector selector = new NSSelector(method, new Class[arguments.length]);
        return selector.implementedByObject(target) ? NSSelector.invokeFitting(selector, target, arguments) : null;
    }
}
