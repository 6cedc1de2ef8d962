/*
 * Remembers image dimensions per file in the "Image" cache, keyed by the MD5 hex of the absolute
 * path, with values of the form "<lastModified>x<width>x<height>". getProps returns null when
 * there is no entry or the file has changed since it was cached. save() keeps only the keys looked
 * up or cached since construction, so entries for images no longer seen drop out.
 */
package com.selrorex.util;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * ImageCache
 */
public class ImageCache {

  private final Properties images = new Properties();
  private final Set accessed = new HashSet();

  /**
   * ImageCache
   */
  public ImageCache() {
    Cache.read(Cache.IMAGE, images);
  }

  /**
   * getProps
   */
  public ImageProps getProps(File file) {
    String key = HashMD5.digestHex(file.getAbsolutePath());
    accessed.add(key);

    String props = images.getProperty(key);
    if (props != null) {
      String[] parts = props.split("x");
      // For example "1200000000000x640x480" splits into the timestamp, 640 and 480; any other
      // modification time makes the entry stale.
      if (file.lastModified() == Long.parseLong(parts[0])) {
        int width = Integer.parseInt(parts[1]);
        int height = Integer.parseInt(parts[2]);
        return new ImageProps(file, width, height);
      }
    }

    return null;
  }

  /**
   * cacheProps
   */
  public void cacheProps(ImageProps imageProps) {
    String key = HashMD5.digestHex(imageProps.getPath());
    accessed.add(key);

    StringBuffer props = new StringBuffer();
    props.append(imageProps.getLastModified().getTime());
    props.append("x").append(imageProps.getWidth());
    props.append("x").append(imageProps.getHeight());

    images.setProperty(key, props.toString());
  }

  /**
   * save
   */
  public void save() {
    try {
      // retainAll on the keySet view removes the entries from the Properties itself, not from a
      // copy.
      images.keySet().retainAll(accessed);
      Cache.write(Cache.IMAGE, images);
    }
    catch (IOException ex) {
      Log.error("Error saving Images cache", ex);
    }
  }

}
