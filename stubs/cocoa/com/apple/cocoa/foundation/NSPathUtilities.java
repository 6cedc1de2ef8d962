// Stand-in for Apple's Cocoa-Java bridge: path helpers; "~" is the user's home folder.
package com.apple.cocoa.foundation;

public class NSPathUtilities {
    public static String stringByStandardizingPath(String path) {
        if (path.equals("~") || path.startsWith("~/")) {
            path = System.getProperty("user.home") + path.substring(1);
        }
        return new java.io.File(path).toPath().normalize().toString();
    }
}
