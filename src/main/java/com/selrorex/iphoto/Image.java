package com.selrorex.iphoto;

import com.selrorex.util.Size;

/**
 * Image - one size of a photo to be stored
 */
public class Image {

  private Photo photo;
  private Size size;

  /**
   * Image
   */
  public Image(Photo photo, Size size) {
    this.photo = photo;
    this.size = size;
  }

  /**
   * getSize
   */
  public Size getSize() {
    return size;
  }

  /**
   * getWidth
   */
  public int getWidth() {
    return size.getWidth();
  }

  /**
   * getHeight
   */
  public int getHeight() {
    return size.getHeight();
  }

}
