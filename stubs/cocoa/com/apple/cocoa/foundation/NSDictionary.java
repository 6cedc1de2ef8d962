// Stand-in for Apple's Cocoa-Java bridge: a map of keys to objects.
package com.apple.cocoa.foundation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary extends NSObject {
    final Map map;

    public NSDictionary() {
        // Keys keep their insertion order here, while Cocoa's dictionaries promise no order.
        map = Collections.synchronizedMap(new LinkedHashMap());
    }

    public NSDictionary(NSDictionary dictionary) {
        this();
        synchronized (dictionary.map) {
            map.putAll(dictionary.map);
        }
    }

    public int count() { return map.size(); }

    public Object objectForKey(Object key) { return map.get(key); }

    public Enumeration keyEnumerator() {
        synchronized (map) {
            return Collections.enumeration(new java.util.ArrayList(map.keySet()));
        }
    }

    public NSArray allKeys() {
        synchronized (map) {
            return new NSArray(map.keySet().toArray());
        }
    }

    public String toString() { return map.toString(); }
}
