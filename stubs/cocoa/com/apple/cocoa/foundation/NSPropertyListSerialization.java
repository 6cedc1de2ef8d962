// Stand-in for Apple's Cocoa-Java bridge: reads XML and binary property lists and writes binary
// (200) and XML (100) ones by handing on to dd-plist. Dictionaries, arrays, strings, numbers,
// dates, booleans and data convert both ways.
package com.apple.cocoa.foundation;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.PropertyListParser;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public class NSPropertyListSerialization {
    public static final int PropertyListXMLFormat = 100;
    public static final int PropertyListBinaryFormat = 200;

    public static Object propertyListFromData(NSData data, int option, int[] format, String[] error) {
        try {
            // The option is ignored and the format out-parameter is never set, while Cocoa reports
            // the detected format there.
            return fromPlist(PropertyListParser.parse(data.bytes(0, data.length())));
        } catch (Exception e) {
            if (error != null && error.length > 0) error[0] = String.valueOf(e.getMessage());
            return null;
        }
    }

    public static NSData dataFromPropertyList(Object plist, int format, String[] error) {
        try {
            com.dd.plist.NSObject root = toPlist(plist);
            // Any format but XML, including OpenStep, is written as binary, while Cocoa refuses to
            // write OpenStep.
            byte[] bytes = format == PropertyListXMLFormat
                ? root.toXMLPropertyList().getBytes("UTF-8")
                : BinaryPropertyListWriter.writeToArray(root);
            return new NSData(bytes);
        } catch (Exception e) {
            if (error != null && error.length > 0) error[0] = String.valueOf(e.getMessage());
            return null;
        }
    }

    private static Object fromPlist(com.dd.plist.NSObject o) {
        if (o instanceof com.dd.plist.NSDictionary) {
            NSMutableDictionary dict = new NSMutableDictionary();
            for (Iterator i = ((com.dd.plist.NSDictionary) o).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                dict.setObjectForKey(fromPlist((com.dd.plist.NSObject) e.getValue()), e.getKey());
            }
            return dict;
        }
        if (o instanceof com.dd.plist.NSArray) {
            com.dd.plist.NSObject[] items = ((com.dd.plist.NSArray) o).getArray();
            Object[] objects = new Object[items.length];
            for (int i = 0; i < items.length; i++) objects[i] = fromPlist(items[i]);
            return new NSArray(objects);
        }
        if (o instanceof com.dd.plist.NSData) return new NSData(((com.dd.plist.NSData) o).bytes());
        if (o instanceof com.dd.plist.NSDate) return ((com.dd.plist.NSDate) o).getDate();
        return o == null ? null : o.toJavaObject();
    }

    private static com.dd.plist.NSObject toPlist(Object o) {
        if (o instanceof NSDictionary) {
            com.dd.plist.NSDictionary dict = new com.dd.plist.NSDictionary();
            NSDictionary d = (NSDictionary) o;
            for (Enumeration keys = d.keyEnumerator(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                dict.put(key.toString(), toPlist(d.objectForKey(key)));
            }
            return dict;
        }
        if (o instanceof NSArray) {
            NSArray a = (NSArray) o;
            com.dd.plist.NSArray array = new com.dd.plist.NSArray(a.count());
            for (int i = 0; i < a.count(); i++) array.setValue(i, toPlist(a.objectAtIndex(i)));
            return array;
        }
        if (o instanceof NSData) return new com.dd.plist.NSData(((NSData) o).bytes(0, ((NSData) o).length()));
        if (o instanceof Date) return new com.dd.plist.NSDate((Date) o);
        return com.dd.plist.NSObject.fromJavaObject(o);
    }
}
