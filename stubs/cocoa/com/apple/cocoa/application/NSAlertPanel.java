// Stand-in for Apple's Cocoa-Java bridge: alert sheets. Each holds its title, message and
// buttons; answering it with DefaultReturn, AlternateReturn or OtherReturn ends the sheet and
// calls its didEnd selector with (sheet, return code, context).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;

public class NSAlertPanel extends NSPanel {
    public static final int DefaultReturn = 1;
    public static final int AlternateReturn = 0;
    public static final int OtherReturn = -1;

    final String message;
    final String[] buttons;
    final boolean critical;

    private NSAlertPanel(String title, String message, String[] buttons, boolean critical) {
        setTitle(title);
        this.message = message;
        this.buttons = buttons;
        this.critical = critical;
    }

    public static void beginInformationalAlertSheet(String title, String defaultButton, String alternateButton, String otherButton, NSWindow docWindow, Object modalDelegate, NSSelector didEnd, NSSelector didDismiss, Object contextInfo, String message) {
        begin(new NSAlertPanel(title, message, new String[] { defaultButton, alternateButton, otherButton }, false), docWindow, modalDelegate, didEnd, contextInfo);
    }

    public static void beginCriticalAlertSheet(String title, String defaultButton, String alternateButton, String otherButton, NSWindow docWindow, Object modalDelegate, NSSelector didEnd, NSSelector didDismiss, Object contextInfo, String message) {
        begin(new NSAlertPanel(title, message, new String[] { defaultButton, alternateButton, otherButton }, true), docWindow, modalDelegate, didEnd, contextInfo);
    }

    private static void begin(NSAlertPanel alert, NSWindow docWindow, Object modalDelegate, NSSelector didEnd, Object contextInfo) {
        NSApplication.sharedApplication().beginSheet(alert, docWindow, modalDelegate, didEnd, contextInfo);
    }

    /** What a person's click on one of its buttons does. */
    void answer(int returnCode) {
        orderOut(null);
        NSApplication.sharedApplication().endSheet(this, returnCode);
    }
}
