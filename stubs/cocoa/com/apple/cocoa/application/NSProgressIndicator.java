// Stand-in for Apple's Cocoa-Java bridge: a progress bar or spinner.
package com.apple.cocoa.application;

public class NSProgressIndicator extends NSView {
    private double value;
    private boolean animating;

    public void startAnimation(Object sender) { animating = true; }

    public void stopAnimation(Object sender) { animating = false; }

    public boolean isAnimating() { return animating; }

    public double doubleValue() { return value; }

    public void setDoubleValue(double value) { this.value = value; }
}
