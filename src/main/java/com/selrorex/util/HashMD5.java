package com.selrorex.util;

import java.security.MessageDigest;

/**
 * HashMD5
 */
public class HashMD5 {

  /**
   * digestB64 - MD5 of the UTF-8 bytes, in Base64
   */
  public static String digestB64(String s) {
    return Base64.encode(digest(s));
  }

  /**
   * digestHex - MD5 of the UTF-8 bytes, in lowercase hex
   */
  public static String digestHex(String s) {
    return Utils.asHex(digest(s));
  }

  /**
   * digest
   */
  private static byte[] digest(String s) {
    try {
      return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
    }
    catch (Exception e) {
      // MD5 and UTF-8 are always available.
      throw new RuntimeException(e);
    }
  }

}
