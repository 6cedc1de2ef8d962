// Stand-in for Apple's Cocoa-Java bridge: fires its selector on the run loop it was added to,
// after its interval, passing the timer when the method takes one argument.
package com.apple.cocoa.foundation;

public class NSTimer extends NSObject {
    private final double interval;
    private final Object target;
    private final NSSelector selector;
    private final Object userInfo;

    public NSTimer(double seconds, Object target, NSSelector selector, Object userInfo, boolean repeats) {
        this.interval = seconds;
        this.target = target;
        this.selector = selector;
        this.userInfo = userInfo;
    }

    public Object userInfo() { return userInfo; }

    public double timeInterval() { return interval; }

    public void fire() {
        NSSelector.invokeFitting(selector, target, new Object[] { this });
    }
}
