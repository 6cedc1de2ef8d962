// Stand-in for Apple's Cocoa-Java bridge: drawing, which does nothing here.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;

public class NSBezierPath extends NSObject {
    public static void strokeLineFromPoint(NSPoint from, NSPoint to) {
    }
}
