package com.selrorex.cocoa;

import com.apple.cocoa.application.NSApplication;

/**
 * Starts Selrorex: the application loads the main nib and runs the main run loop.
 */
public class Main {

    public static void main(String[] args) {
        NSApplication.main(args);
    }
}
