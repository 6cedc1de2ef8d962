// Stand-in for Apple's Cocoa-Java bridge: a view showing an image.
package com.apple.cocoa.application;

public class NSImageView extends NSControl {
    private NSImage image;

    public NSImage image() { return image; }

    public void setImage(NSImage image) { this.image = image; }
}
