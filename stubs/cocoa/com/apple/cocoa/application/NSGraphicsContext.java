// Stand-in for Apple's Cocoa-Java bridge: the drawing context, which draws nothing here.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSGraphicsContext extends NSObject {
    public static final int ImageInterpolationHigh = 3;

    public static NSGraphicsContext currentContext() { return new NSGraphicsContext(); }

    public void setImageInterpolation(int interpolation) {
    }
}
