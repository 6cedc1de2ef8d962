// Stand-in for Apple's Cocoa-Java bridge: Java's collector manages the memory, so a pool only
// counts its depth.
package com.apple.cocoa.foundation;

public class NSAutoreleasePool extends NSObject {
    private static final ThreadLocal depth = ThreadLocal.withInitial(() -> 0);

    public static int push() {
        int d = (Integer) depth.get() + 1;
        depth.set(d);
        return d;
    }

    public static void pop(int pool) {
        depth.set(pool - 1);
    }
}
