package com.selrorex.util;

import java.io.UnsupportedEncodingException;

/**
 * StringUtils
 */
public class StringUtils {

  /**
   * hasContent - true unless null, empty or only whitespace
   */
  public static boolean hasContent(String s) {
    return (s != null) && (s.trim().length() > 0);
  }

  /**
   * stringOrEmpty
   */
  public static String stringOrEmpty(String s) {
    return (s == null) ? "" : s;
  }

  /**
   * equals - two nulls are equal
   */
  public static boolean equals(String a, String b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  /**
   * equalsIgnoreCase - two nulls are equal
   */
  public static boolean equalsIgnoreCase(String a, String b) {
    return (a == null) ? (b == null) : a.equalsIgnoreCase(b);
  }

  /**
   * toBase64 - Base64 of the UTF-8 bytes
   */
  public static String toBase64(String s) {
    try {
      return Base64.encode(s.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported.
      throw new RuntimeException(e);
    }
  }

  /**
   * join
   */
  public static String join(Object[] items, String separator) {
    // Example: {"a", null, "b"} with ", " gives "a, null, b".
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<items.length; i++) {
      if (i > 0) {
        buf.append(separator);
      }
      buf.append(items[i]);
    }
    return buf.toString();
  }

  /**
   * quote - wraps an ETag in quotes, keeping any it already has
   */
  public static String quote(String s) {
    // Examples: abc gives "abc", "abc" stays "abc", null stays null.
    if (s == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(s);
    if (!s.startsWith("\"")) {
      buf.insert(0, '"');
    }
    if (!s.endsWith("\"")) {
      buf.append('"');
    }
    return buf.toString();
  }

  /**
   * toTimeRemaining
   */
  public static String toTimeRemaining(long ms) {
    // Rounded to the nearest minute, e.g. 100000 ms gives "about 2 minutes remaining". From 60
    // minutes up it counts hours, e.g. 100 minutes gives "about 2 hours remaining".
    long minutes = (ms + 30000) / 60000;
    if (ms < 60000) {
      return "less than a minute remaining";
    }
    else if (minutes < 60) {
      return "about "+ minutes + (minutes == 1 ? " minute" : " minutes") +" remaining";
    }
    else {
      long hours = (minutes + 30) / 60;
      return "about "+ hours + (hours == 1 ? " hour" : " hours") +" remaining";
    }
  }

}
