package com.selrorex.util;

import com.apple.cocoa.foundation.NSArray;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Utils
 */
public class Utils {

  /**
   * Seconds from 1970-01-01 to 2001-01-01 00:00:00 GMT, the reference date of iPhoto's
   * DateAsTimerInterval.
   */
  private static final long REFERENCE_SECONDS = 978307200L;

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /**
   * pause
   */
  public static void pause(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {
      // An interrupt only ends the pause early.
    }
  }

  /**
   * getDaysBetween - calendar days from last to now
   */
  public static int getDaysBetween(Calendar now, Calendar last) {
    // Only the dates count, not the times: 23:59 yesterday to 00:01 today is 1 day, and any time
    // earlier today is 0. A last date after now also gives 0.
    Calendar day = startOfDay(last);
    Calendar today = startOfDay(now);
    int days = 0;
    while (day.before(today)) {
      day.add(Calendar.DAY_OF_MONTH, 1);
      days++;
    }
    return days;
  }

  /**
   * startOfDay
   */
  private static Calendar startOfDay(Calendar calendar) {
    Calendar day = (Calendar)calendar.clone();
    day.set(Calendar.HOUR_OF_DAY, 0);
    day.set(Calendar.MINUTE, 0);
    day.set(Calendar.SECOND, 0);
    day.set(Calendar.MILLISECOND, 0);
    return day;
  }

  /**
   * nonNull
   */
  public static String nonNull(String s) {
    return (s == null) ? "" : s;
  }

  /**
   * toArray
   */
  public static NSArray toArray(List list) {
    return new NSArray(list.toArray());
  }

  /**
   * invoke - calls the public no-argument method of that name
   */
  public static Object invoke(Object target, String method) throws Exception {
    return target.getClass().getMethod(method, new Class[0]).invoke(target, new Object[0]);
  }

  /**
   * toString - null stays null
   */
  public static String toString(Object o) {
    // Numbers from a property list give their text, e.g. Long 12 gives "12".
    return (o == null) ? null : o.toString();
  }

  /**
   * hasMatch - true if value equals one of the options
   */
  public static boolean hasMatch(String value, String... options) {
    for (int i=0; i<options.length; i++) {
      if (options[i].equals(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * timerIntervalToDate - iPhoto's DateAsTimerInterval to a Date
   */
  public static Date timerIntervalToDate(Object interval) {
    // Seconds since 2001-01-01 00:00:00 GMT. Example: 0 gives 2001-01-01 00:00:00 GMT and
    // 86400.5 gives 2001-01-02 00:00:00.500 GMT.
    if (interval == null) {
      return null;
    }
    double seconds = ((Number)interval).doubleValue();
    return new Date(REFERENCE_SECONDS * 1000 + Math.round(seconds * 1000));
  }

  /**
   * asHex - lowercase hex, two digits per byte
   */
  public static String asHex(byte[] bytes) {
    StringBuffer buf = new StringBuffer(bytes.length * 2);
    for (int i=0; i<bytes.length; i++) {
      buf.append(HEX[(bytes[i] >> 4) & 0x0f]);
      buf.append(HEX[bytes[i] & 0x0f]);
    }
    return buf.toString();
  }

}
