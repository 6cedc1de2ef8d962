// Stand-in for Apple's Cocoa-Java bridge: only ImageUtils.resize(NSData, Size) uses it, which no
// job reaches; it encodes nothing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSObject;

public class NSBitmapImageRep extends NSObject {
    public static final int JPEGFileType = 3;

    public NSBitmapImageRep(NSData data) {
    }

    public NSData representationUsingType(int type, NSDictionary properties) { return new NSData(new byte[0]); }
}
