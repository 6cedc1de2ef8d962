// Stand-in for Apple's Cocoa-Java bridge: a notification with its name and sending object.
package com.apple.cocoa.foundation;

public class NSNotification extends NSObject {
    private final Object object;

    public NSNotification(String name, Object object) {
        this.object = object;
    }

    public Object object() { return object; }
}
