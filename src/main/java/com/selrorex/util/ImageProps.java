/*
 * Holds an image file's path, byte size, modification date, pixel dimensions and format. The File
 * constructor checks that the file exists and is readable, reads dimensions with ImageInfo, and
 * falls back to the sips command when that fails. The (file, width, height) constructor takes the
 * dimensions from its caller, as ImageCache does, and leaves the format null.
 */
package com.selrorex.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import org.devlib.schmidt.imageinfo.ImageInfo;

/**
 * ImageProps
 */
public class ImageProps {

  private String path;
  private long size;
  private Date lastModified;
  private int width;
  private int height;
  private String format;

  /**
   * cstor
   */
  public ImageProps(File image) throws Exception {
    load(image);
  }

  /**
   * ImageProps
   */
  public ImageProps(File file, int width, int height) {
    this.path = file.getAbsolutePath();
    this.size = file.length();
    this.lastModified = new Date(file.lastModified());
    this.width = width;
    this.height = height;
  }

  /**
   * load
   */
  private void load(File image) throws Exception {

    // checks
    if (!image.isFile()) {
      // These checks throw before any field is set.
      throw new IOException("File not found: "+ image);
    }
    if (!image.canRead()) {
      throw new IOException("File cannot be read: "+ image);
    }

    this.path = image.getAbsolutePath();
    this.size = image.length();
    this.lastModified = new Date(image.lastModified());

    // try images info
    try {
      info();
    }
    catch (Exception ie) {
      // info() failed, fall back to sips
      Log.warning("ImageProps.info() failed: "+ ie.getMessage() +", will now try sips()");
      try {
        sips();
      }
      catch (Exception se) {
        // When both readers fail, the sips error is kept as the cause.
        throw new Exception("sips() failed, possibly corrupt image: "+ path, se);
      }
    }
  }

  /**
   * info
   */
  private void info() throws IOException {
    InputStream input = new BufferedInputStream(new FileInputStream(path));
    try {
      ImageInfo info = new ImageInfo();
      // Only the dimensions and format are needed, so comment parsing is turned off.
      info.setCollectComments(false);
      info.setInput(input);
      // check() returns false for a format ImageInfo does not know; turning that into an
      // IOException sends load to the sips fallback.
      if (!info.check()) {
        throw new IOException("Unknown File Format");
      }
      this.width = info.getWidth();
      this.height = info.getHeight();
      this.format = info.getFormatName();
    }
    finally {
      input.close();
    }
  }

  /**
   * sips
   */
  private void sips() throws Exception {
    String[] cmd = new String[] {
      "sips", "-g", "pixelWidth", "-g", "pixelHeight", "-g", "format", path
    };
    // Properties.load treats ':' as a key/value separator and skips leading whitespace, so a sips
    // line such as "pixelWidth: 640" becomes the key pixelWidth with the value "640".
    Properties props = new Properties();
    // Reading stdout to end of stream blocks until sips is done writing; then it is waited on.
    Process p = Runtime.getRuntime().exec(cmd);
    InputStream input = new BufferedInputStream(p.getInputStream());
    try {
      props.load(input);
    }
    finally {
      input.close();
      // The error stream is closed without being read, and then the process is waited on.
      p.getErrorStream().close();
      p.waitFor();
    }
    // A missing key gives parseInt(null), which throws NumberFormatException, so load reports it
    // as a sips failure.
    this.width = Integer.parseInt(props.getProperty("pixelWidth"));
    this.height = Integer.parseInt(props.getProperty("pixelHeight"));
    this.format = props.getProperty("format");
  }

  /**
   * getWidth
   */
  public int getWidth() {
    return width;
  }

  /**
   * getHeight
   */
  public int getHeight() {
    return height;
  }

  /**
   * getFormat
   */
  public String getFormat() {
    return format;
  }

  /**
   * getPath
   */
  public String getPath() {
    return path;
  }

  /**
   * getSize
   */
  public long getSize() {
    return size;
  }

  /**
   * getLastModified
   */
  public Date getLastModified() {
    return lastModified;
  }

  /**
   * toString
   */
  public String toString() {
    // For props built from the cache, format is null, which gives text like "[null: 640x480
    // /path]".
    return "["+ format +": "+ width +"x"+ height +"  "+ path +"]";
  }

}
