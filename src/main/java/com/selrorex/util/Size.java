package com.selrorex.util;

/**
 * Size
 */
public class Size {

  private int width;
  private int height;

  /**
   * Size
   */
  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Size
   */
  public Size(ImageProps props) {
    this(props.getWidth(), props.getHeight());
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
   * getMax - the longer side
   */
  public int getMax() {
    return (width > height ? width : height);
  }

  /**
   * equals
   */
  public boolean equals(int width, int height) {
    return (this.width == width) && (this.height == height);
  }

  /**
   * getWidth - null for a null size
   */
  public static Integer getWidth(Size size) {
    return (size == null) ? null : new Integer(size.getWidth());
  }

  /**
   * getHeight - null for a null size
   */
  public static Integer getHeight(Size size) {
    return (size == null) ? null : new Integer(size.getHeight());
  }

  /**
   * toString - e.g. 640x480
   */
  public String toString() {
    return width +"x"+ height;
  }

}
