// Stand-in for Apple's Cocoa-Java bridge: the root class of the bridged Cocoa objects.
package com.apple.cocoa.foundation;

public class NSObject implements java.io.Serializable {
}
