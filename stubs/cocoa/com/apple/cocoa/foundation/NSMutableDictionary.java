// Stand-in for Apple's Cocoa-Java bridge: a map that can be changed.
package com.apple.cocoa.foundation;

public class NSMutableDictionary extends NSDictionary {
    public NSMutableDictionary() {
    }

    public NSMutableDictionary(NSDictionary dictionary) {
        super(dictionary);
    }

    public void setObjectForKey(Object object, Object key) { map.put(key, object); }

    public void removeObjectForKey(Object key) { map.remove(key); }
}
