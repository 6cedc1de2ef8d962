// Stand-in for Apple's Cocoa-Java bridge: a table column found by its identifier.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSTableColumn extends NSObject {
    private Object identifier;
    private float width = 100;

    public Object identifier() { return identifier; }

    public void setIdentifier(Object identifier) { this.identifier = identifier; }

    public float width() { return width; }

    public void setWidth(float width) { this.width = width; }
}
