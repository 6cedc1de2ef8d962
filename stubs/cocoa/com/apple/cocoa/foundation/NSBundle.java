// Stand-in for Apple's Cocoa-Java bridge: the main bundle is the classpath, whose Info.plist
// holds the program's name, version and main nib.
package com.apple.cocoa.foundation;

import java.io.InputStream;

public class NSBundle extends NSObject {
    private static NSBundle main;
    private NSDictionary info = new NSDictionary();

    public static synchronized NSBundle mainBundle() {
        if (main == null) {
            main = new NSBundle();
            try (InputStream in = NSBundle.class.getResourceAsStream("/Info.plist")) {
                if (in != null) {
                    NSData data = new NSData(in.readAllBytes());
                    main.info = (NSDictionary) NSPropertyListSerialization.propertyListFromData(data, 0, new int[1], new String[1]);
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return main;
    }

    public Object objectForInfoDictionaryKey(String key) {
        return info.objectForKey(key);
    }
}
