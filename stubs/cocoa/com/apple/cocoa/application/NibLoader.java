// Part of the stand-in for Apple's Cocoa-Java bridge: loads the main nib, kept as plain text on
// the classpath, in place of the Interface Builder file. Each line is one of
//   object NAME CLASS [in PARENT] [attribute=value ...]
//   outlet NAME.OUTLET TARGET
//   action NAME TARGET.METHOD
// A class without a package is a Cocoa class. An attribute calls the object's setter of that
// name (frame=x,y,w,h; contentSize=w,h; numbers, true/false and text); visible=true orders a
// window front at launch. An outlet calls the setter setOutlet, or sets the field of that name
// of any visibility. NSApp names the application. Values with spaces are quoted.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NibLoader {
    private static final Pattern TOKEN = Pattern.compile("(\\S+?=)?\"([^\"]*)\"|\\S+");

    /** The nib's objects by name, in the order they are declared. */
    static final Map objects = new LinkedHashMap();
    static final Map names = new IdentityHashMap();

    static void load(String nib) {
        List visible = new ArrayList();
        register("NSApp", NSApplication.sharedApplication());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(NibLoader.class.getResourceAsStream("/" + nib), "UTF-8"))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                List tokens = tokens(line.trim());
                if (tokens.isEmpty() || ((String) tokens.get(0)).startsWith("#")) continue;
                String kind = (String) tokens.get(0);
                if (kind.equals("object")) {
                    Object object = create((String) tokens.get(2));
                    register((String) tokens.get(1), object);
                    int i = 3;
                    if (tokens.size() > 4 && tokens.get(3).equals("in")) {
                        addChild(get((String) tokens.get(4)), object);
                        i = 5;
                    }
                    for (; i < tokens.size(); i++) {
                        String[] attribute = ((String) tokens.get(i)).split("=", 2);
                        if (attribute[0].equals("visible")) visible.add(object);
                        else set(object, attribute[0], attribute[1]);
                    }
                } else if (kind.equals("outlet")) {
                    String[] outlet = ((String) tokens.get(1)).split("\\.");
                    connect(get(outlet[0]), outlet[1], get((String) tokens.get(2)));
                } else if (kind.equals("action")) {
                    String[] action = ((String) tokens.get(2)).split("\\.");
                    Object control = get((String) tokens.get(1));
                    set(control, "target", get(action[0]));
                    set(control, "action", new NSSelector(action[1], new Class[] { Object.class }));
                } else {
                    throw new IllegalArgumentException("nib: " + line);
                }
            }
            // Every object the static map holds gets awakeFromNib, so a second load wakes the
            // first nib's objects again; Cocoa wakes only the objects that nib loads.
            for (Iterator i = new ArrayList(objects.values()).iterator(); i.hasNext();) {
                NSApplication.send(i.next(), "awakeFromNib");
            }
            for (Iterator i = visible.iterator(); i.hasNext();) {
                ((NSWindow) i.next()).makeKeyAndOrderFront(null);
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot load nib " + nib, e);
        }
    }

    static Object get(String name) {
        Object object = objects.get(name);
        if (object == null) throw new IllegalArgumentException("no object named " + name);
        return object;
    }

    private static void register(String name, Object object) {
        objects.put(name, object);
        names.put(object, name);
    }

    private static List tokens(String line) {
        List tokens = new ArrayList();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            tokens.add(m.group(2) == null ? m.group() : (m.group(1) == null ? "" : m.group(1)) + m.group(2));
        }
        return tokens;
    }

    private static Object create(String name) throws Exception {
        Class c;
        if (name.indexOf('.') > 0) {
            c = Class.forName(name);
        } else {
            try {
                c = Class.forName("com.apple.cocoa.application." + name);
            } catch (ClassNotFoundException e) {
                c = Class.forName("com.apple.cocoa.foundation." + name);
            }
        }
        java.lang.reflect.Constructor constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void addChild(Object parent, Object child) {
        // For a pop-up button only the menu item's title is kept, so its target, action and tag
        // are lost; in a Cocoa nib the pop-up's menu holds the item itself.
        if (parent instanceof NSWindow) ((NSWindow) parent).contentView().addSubview((NSView) child);
        else if (parent instanceof NSDrawer) ((NSDrawer) parent).contentView().addSubview((NSView) child);
        else if (parent instanceof NSTableView) ((NSTableView) parent).addTableColumn((NSTableColumn) child);
        else if (parent instanceof NSMatrix) ((NSMatrix) parent).addCell((NSCell) child);
        else if (parent instanceof NSMenu) ((NSMenu) parent).addItem((NSMenuItem) child);
        else if (parent instanceof NSPopUpButton) ((NSPopUpButton) parent).addItem(((NSMenuItem) child).title());
        else ((NSView) parent).addSubview((NSView) child);
    }

    /** Calls the one-argument setter, converting the nib's text to its parameter's type. */
    private static void set(Object object, String key, Object value) throws Exception {
        Method setter = setter(object.getClass(), "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
        if (setter == null) throw new IllegalArgumentException(object.getClass().getName() + " has no " + key);
        setter.setAccessible(true);
        setter.invoke(object, new Object[] { value instanceof String ? convert((String) value, setter.getParameterTypes()[0]) : value });
    }

    private static Object convert(String text, Class type) {
        String[] n = text.split(",");
        if (type == int.class) return Integer.valueOf(text);
        if (type == float.class) return Float.valueOf(text);
        if (type == boolean.class) return Boolean.valueOf(text);
        if (type == NSRect.class) return new NSRect(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3]));
        if (type == NSSize.class) return new NSSize(Float.parseFloat(n[0]), Float.parseFloat(n[1]));
        return text;
    }

    private static void connect(Object object, String outlet, Object target) throws Exception {
        if (setter(object.getClass(), "set" + Character.toUpperCase(outlet.charAt(0)) + outlet.substring(1)) != null) {
            set(object, outlet, target);
            return;
        }
        for (Class c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(outlet);
                field.setAccessible(true);
                field.set(object, target);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no outlet " + outlet);
    }

    private static Method setter(Class c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterCount() == 1) {
                    return methods[i];
                }
            }
        }
        return null;
    }
}
