package com.selrorex.util;

import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;

/**
 * ViewFader
 */
public class ViewFader {

  /**
   * fade - shows to and hides from
   */
  public static void fade(NSView from, NSView to, boolean flag) {
    // Only the end state is set. Animation needs Info.system().canAnimate(), so flag, which only
    // shapes the animation, changes nothing here.
    if (from != null) {
      from.setHidden(true);
    }
    to.setHidden(false);
  }

  /**
   * slide - moves in to inFrame and out to outFrame
   */
  public static void slide(NSView in, NSRect inFrame, NSView out, NSRect outFrame) {
    // Either view may be null, and then its frame is not used.
    if (in != null) {
      in.setFrame(inFrame);
    }
    if (out != null) {
      out.setFrame(outFrame);
    }
  }

}
