// Stand-in for Apple's Cocoa-Java bridge: a segmented control; its segments' labels.
package com.apple.cocoa.application;

import java.util.HashMap;
import java.util.Map;

public class NSSegmentedControl extends NSControl {
    private final Map labels = new HashMap();

    public void setLabel(String label, int segment) { labels.put(segment, label); }

    public String labelForSegment(int segment) { return (String) labels.get(segment); }
}
