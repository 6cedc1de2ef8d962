// Stand-in for Apple's Cocoa-Java bridge: a font; nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSFont extends NSObject {
    public static NSFont fontWithNameAndSize(String name, float size) { return new NSFont(); }

    public static NSFont systemFontOfSize(float size) { return new NSFont(); }

    public static float smallSystemFontSize() { return 11; }
}
