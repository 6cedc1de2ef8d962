package com.selrorex.util;

import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSPathUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log
 */
public class Log {

  /**
   * Expanded by NSPathUtilities in getFile, so nothing has to be set up before the first line is
   * written.
   */
  private static final String path = "~/Library/Logs/Selrorex.log";

  /**
   * log
   */
  public static void log(Object message) {
    write(String.valueOf(message), null);
  }

  /**
   * logln
   */
  public static void logln(String message) {
    write(message, null);
  }

  /**
   * warning
   */
  public static void warning(String message) {
    write("WARNING: "+ message, null);
  }

  /**
   * error
   */
  public static void error(Throwable t) {
    write("ERROR: "+ t, t);
  }

  /**
   * error
   */
  public static void error(String message, Throwable t) {
    // A null throwable writes the message alone, without a stack trace.
    write("ERROR: "+ message, t);
  }

  /**
   * readLog
   */
  public static synchronized String readLog() throws IOException {
    Reader reader = new InputStreamReader(new FileInputStream(getFile()), "UTF-8");
    try {
      StringBuffer buf = new StringBuffer();
      char[] chars = new char[4096];
      int n = reader.read(chars);
      while (n != -1) {
        buf.append(chars, 0, n);
        n = reader.read(chars);
      }
      return buf.toString();
    }
    finally {
      reader.close();
    }
  }

  /**
   * openConsole
   */
  public static void openConsole() {
    NSWorkspace.sharedWorkspace().openFile(getFile().getAbsolutePath());
  }

  /**
   * write
   */
  private static synchronized void write(String message, Throwable t) {
    // Each line starts with the time and the thread name, e.g.
    // "2008-03-01 14:05:09.120 [publ] uploading photo 42...".
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    String line = time +" ["+ Thread.currentThread().getName() +"] "+ message;
    File file = getFile();
    // Creates ~/Library/Logs on the first write if it is missing.
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
      writer.println(line);
      if (t != null) {
        t.printStackTrace(writer);
      }
    }
    catch (IOException e) {
      // The log itself cannot be written, so the line goes to standard error instead.
      System.err.println(line);
      e.printStackTrace();
    }
    finally {
      if (writer != null) {
        writer.close();
      }
    }
  }

  /**
   * getFile
   */
  private static File getFile() {
    return new File(NSPathUtilities.stringByStandardizingPath(path));
  }

}
