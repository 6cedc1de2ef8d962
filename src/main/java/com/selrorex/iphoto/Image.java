package com.selrorex.iphoto;

import com.selrorex.util.Size;

/**
 * One size of a photo to be stored.
 */
public class Image {

  private Size size;

  public Image(Photo photo, Size size) {
    this.size = size;
  }

  public Size getSize() {
    return size;
  }

  public int getWidth() {
    return size.getWidth();
  }

  public int getHeight() {
    return size.getHeight();
  }

}
