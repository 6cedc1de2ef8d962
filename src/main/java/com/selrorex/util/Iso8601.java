/*
 * Formats timestamps in UTC using the basic ISO 8601 pattern, and parses three UTC variants by
 * choosing the pattern from the string's length. A new SimpleDateFormat is made on every call, so
 * no formatter state is shared between callers.
 */
package com.selrorex.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Iso8601
 */
public final class Iso8601 {

  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  private static final Map FORMATS = new HashMap();

  static {
    // Each key is the length of text that its pattern produces: 8+1+6+1=16 for the basic form,
    // 10+1+8+1=20 for the extended form, and 24 when ".SSS" milliseconds are added.
    FORMATS.put(new Integer(16), "yyyyMMdd'T'HHmmss'Z'");
    FORMATS.put(new Integer(20), "yyyy-MM-dd'T'HH:mm:ss'Z'");
    FORMATS.put(new Integer(24), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  }

  /**
   * cstor
   */
  private Iso8601() {
  }

  /**
   * defaultFormat
   */
  public static String defaultFormat() {
    return (String)FORMATS.get(new Integer(16));
  }

  /**
   * createTimestamp
   */
  public static String createTimestamp() {
    DateFormat df = new SimpleDateFormat(defaultFormat());
    df.setTimeZone(UTC);
    return df.format(new Date());
  }

  /**
   * createTimestamp
   */
  public static String createTimestamp(long time) {
    DateFormat df = new SimpleDateFormat(defaultFormat());
    df.setTimeZone(UTC);
    return df.format(new Date(time));
  }

  /**
   * parse
   */
  public static Date parse(String date) throws ParseException {
    // A length other than 16, 20 or 24 finds no pattern, and new SimpleDateFormat(null) then
    // throws NullPointerException rather than ParseException.
    String format = (String)FORMATS.get(new Integer(date.length()));
    return new Date(parse(date, format));
  }

  /**
   * parse
   */
  private static long parse(String date, String format) throws ParseException {
    DateFormat df = new SimpleDateFormat(format);
    // The literal 'Z' in each pattern is not parsed as a zone, so UTC must be set here for the
    // text to be read as UTC.
    df.setTimeZone(UTC);
    return df.parse(date).getTime();
  }

}
