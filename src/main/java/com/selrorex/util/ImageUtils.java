/*
 * Image scaling helpers. One method only works out a target size. Three resizers work on different
 * inputs: the sips command writes a JPEG temp file, Java2D draws a BufferedImage with bicubic
 * scaling, and Cocoa scales an NSImage and re-encodes it as JPEG bytes. readStream collects a
 * process stream as newline-ended text.
 */
package com.selrorex.util;

import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.application.NSBitmapImageRep;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSGraphicsContext;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSSize;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ImageUtils
 */
public class ImageUtils {

  /**
   * resize - resize to smaller size, returns null if no resizing required
   */
  public static Size resize(Size size, int max, int min) {

    // check resize against max, min values
    int w = size.getWidth();
    int h = size.getHeight();
    // m is the longer side and is the only value compared with max and min.
    int m = (w > h ? w : h);

    // resize...
    if (m > max) {
      // The longer side becomes max and the other keeps the aspect ratio, truncated. For example
      // 3000x2000 with max 1024 gives 1024 and (int)(0.667*1024)=682. A square 1000x1000 with max
      // 800 fails both w>h and h>w, so each side takes the ratio branch, 1.0*800=800.
      int nw = (w > h ? max : (int)((float)w/h * max));
      int nh = (h > w ? max : (int)((float)h/w * max));
      return new Size(nw, nh);
    }
    else if (m > min) {
      return size;
    }
    return null;
  }

  // use sips command line util to resize images
  public static synchronized File resize(File image, Size size) throws Exception {
    // The method is synchronized, so only one sips resize runs at a time. The temp file name
    // includes size's string form.
    File tmp = File.createTempFile("selrorex-" + size + "-", ".jpg");
    // sips -Z fits the longest side to size.getMax() and keeps the aspect ratio; the JPEG quality
    // comes from preferences.
    String[] cmd = new String[] {
      "sips",
        "-Z", String.valueOf(size.getMax()),
        "-s", "formatOptions", Prefs.instance().jpegQuality(),
        "-s", "format", "jpeg",
        image.getAbsolutePath(),
        "--out", tmp.getAbsolutePath()
    };

    Process p = Runtime.getRuntime().exec(cmd);

    // wait for exit
    p.waitFor();

    // read output
    String command  = StringUtils.join(cmd, " ");
    String output = readStream(p.getInputStream());
    String error = readStream(p.getErrorStream());

    // A non-zero exit and an empty output file both delete the temp file, log the command and its
    // output, and throw.
    if (p.exitValue() != 0) {
      Log.error("error resizing\n"+ command +"\n"+ output + error, null);
      tmp.delete();
      throw new IOException("Resize Command Failed");
    }
    if (tmp.length() == 0) {
      Log.error("error resizing\n"+ command +"\n"+ output + error, null);
      tmp.delete();
      throw new IOException("Resized image is empty");
    }
    return tmp;
  }
  
  /**
   * Each line gets "\n", so non-empty output always ends with a newline and empty input gives "".
   */
  public static String readStream(InputStream input) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
    try {
      StringBuffer buf = new StringBuffer();
      String line = reader.readLine();
      while (line != null) {
        buf.append(line).append("\n");
        line = reader.readLine();
      }
      return buf.toString();
    }
    finally {
      reader.close();
    }
  }

  /**
   * resize
   */
  public static BufferedImage resize(BufferedImage image, Size size) {
    int w = image.getWidth();
    int h = image.getHeight();
    int nw = size.getWidth();
    int nh = size.getHeight();

    // When the size already matches, the same image object is returned rather than a copy.
    if ((w != nw) || (h != nh)) {
        // X and Y are scaled separately, so the aspect ratio can change: 200x100 to 100x100 gives
        // sx 0.5 and sy 1.0.
        double sx = (double) nw / w;
        double sy = (double) nh / h;
        AffineTransform at = AffineTransform.getScaleInstance(sx, sy);
        // TYPE_INT_RGB has no alpha channel, so any transparency is lost in the result.
        BufferedImage resize = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = resize.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setTransform(at);
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        return resize;
    }
    else {
        return image;
    }
  }

  /**
   * resize
   */
  public static byte[] resize(NSData data, Size size) {
    NSBitmapImageRep rep = new NSBitmapImageRep(data);
    NSImage image = new NSImage(data);
    image.lockFocus();
    NSColor color = NSColor.colorWithDeviceRGB(0.5f, 0.5f, 0.5f, 0.5f);
    color.set();
    NSBezierPath.strokeLineFromPoint(
      new NSPoint(0, 0), 
      new NSPoint(0, 0)
    );
    
    // Set while focus is locked on the image, so high interpolation applies to that image's
    // drawing context.
    NSGraphicsContext.currentContext().setImageInterpolation(
      NSGraphicsContext.ImageInterpolationHigh
    );
    
    image.unlockFocus();

    // With scalesWhenResized set, setSize scales the image representations to the new size.
    image.setScalesWhenResized(true);
    image.setSize(new NSSize(size.getWidth(), size.getHeight()));
    
    // The scaled image is turned into TIFF and then into a bitmap, which is encoded as JPEG with a
    // compression factor of 0.8.
    rep = new NSBitmapImageRep(image.TIFFRepresentation());
    NSMutableDictionary dict = new NSMutableDictionary();
    dict.setObjectForKey(new Float(0.8), "NSImageCompressionFactor");
    
    data = rep.representationUsingType(NSBitmapImageRep.JPEGFileType, dict);
    Log.log("resized bytes = "+ data.length());
    return data.bytes(0, data.length());
  }

}
