package com.selrorex.util;

/**
 * Base64
 */
public class Base64 {

  /**
   * encode - standard Base64 with padding, on one line
   */
  public static String encode(byte[] bytes) {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }

}
