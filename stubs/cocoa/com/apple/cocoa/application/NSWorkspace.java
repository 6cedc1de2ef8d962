// Stand-in for Apple's Cocoa-Java bridge: the browser, the mail program and the Console
// application; opening prints the address or file it would open.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import java.net.URL;

public class NSWorkspace extends NSObject {
    private static final NSWorkspace shared = new NSWorkspace();

    public static NSWorkspace sharedWorkspace() { return shared; }

    public boolean openURL(URL url) {
        System.out.println("open " + url);
        return true;
    }

    public boolean openFile(String path) {
        System.out.println("open " + path);
        return true;
    }
}
