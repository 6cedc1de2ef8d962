/*
 * Runs one HTTP request on its own thread, retrying it until it returns a status below 300 or runs
 * out of attempts. The caller sets headers and the attempt count, then starts the thread. While it
 * runs, the caller polls isCompleted, which is volatile, before reading getStatusCode, succeeded,
 * notFound or getSize. Each attempt opens a fresh connection and uploads the optional temp file
 * through a digesting stream. If the server's ETag does not match the upload's digest, the attempt
 * reports 500, which forces a retry.
 */
package com.selrorex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HttpConnection - a thread dedicated for synchronously completing
 * a single HTTP request (GET, HEAD, POST, etc.).  
 */
public class HttpConnection extends Thread {

  private int attempts = 3;
  private volatile boolean completed = false;
  /**
   * Starts at 600 so that the first retry check in run sees a failure and attempts at least once,
   * and so that a request with no successful attempt reports failure.
   */
  private int code = 600;
  private String method = null;
  private String url = null;
  private TempFile data = null;
  private long size = 0;
  private Map headers = new HashMap();

  /**
   * HttpConnection
   */
  public HttpConnection(String method, String url, TempFile data) {
    // Names the thread after the lowercased method's first three letters, for example "POST" gives
    // "pos"; a method shorter than three characters makes substring throw.
    super(method.toLowerCase().substring(0, 3));
    this.method = method;
    this.url = url;
    this.data = data;
  }

  /**
   * setAttempts
   */
  public void setAttempts(int attempts) {
    this.attempts = attempts;
  }

  /**
   * setHeader
   */
  public void setHeader(String name, String value) {
    // Replaces any earlier value for the same name, since only the first list element is ever
    // sent.
    List values = new ArrayList();
    values.add(value);
    headers.put(name, values);
  }

  /**
   * getHeaders
   */
  public Map getHeaders() {
    return new HashMap(this.headers);
  }

  /**
   * isCompleted
   */
  public boolean isCompleted() {
    return completed;
  }

  /**
   * getStatusCode
   */
  public int getStatusCode() {
    return code;
  }

  /**
   * succeeded
   */
  public boolean succeeded() {
    return (code < 300);
  }

  /**
   * notFound
   */
  public boolean notFound() {
    return (code == HttpURLConnection.HTTP_NOT_FOUND);
  }

  /**
   * getSize
   */
  public long getSize() {
    return size;
  }

  /**
   * run
   */
  public void run() {
    // Stops at the first status below 300; with three attempts giving 503, 503, 200 the loop makes
    // three attempts and keeps 200, while an attempt that throws leaves the previous code in
    // place.
    for (int a = 0; ((a < attempts) && (code >= 300)); a++) {
      try {
        code = attempt(a);
      }
      catch (Exception ex) {
        Log.error(ex);
      }
    }
    Log.log(method +"  "+ url +"  "+ code + (code < 300 ? "  OK" : "  FAILED"));
    completed = true;
  }

  /**
   * attempt
   */
  private int attempt(int number) throws Exception {

    // pause before retrying
    if (number > 0) {
      // Logs the previous attempt's status before waiting two seconds.
      Log.log(code +": retrying...");
      Utils.pause(2000);
    }

    HttpURLConnection conn = (HttpURLConnection)(new URL(this.url)).openConnection();
    conn.setRequestMethod(this.method);

    // add headers
    Iterator iter = headers.keySet().iterator();
    while (iter.hasNext()) {
      String name = (String)iter.next();
      List values = (List)headers.get(name);
      conn.setRequestProperty(name, (String)values.get(0));
    }

    // write data
    if (data != null) {
      conn.setDoOutput(true);

      BufferedInputStream input = null;
      DigestOutputStream output = null;
      try {
        File file = data.createFile();
        // Records the uploaded byte count for getSize, overwriting it on each retry.
        this.size = file.length();
        input = new BufferedInputStream(new FileInputStream(file));
        output = new DigestOutputStream(new BufferedOutputStream(conn.getOutputStream()));

        // Copies byte by byte, so every byte passes through the digest that is later compared with
        // the ETag.
        int b = input.read();
        while (b != -1) {
          output.write(b);
          b = input.read();
        }
      }
      finally {
        try { output.close(); } catch (Exception e) {}
        try { input.close(); } catch (Exception e) {}
        // Closing and disposal run even when the upload throws; close errors, including a stream
        // that was never opened, are swallowed.
        data.dispose();
      }

      int code = conn.getResponseCode();
      String hash = "\"" + output.getDigest() + "\"";
      String etag = StringUtils.quote(conn.getHeaderField("ETag"));
      // The digest is wrapped in quotes to match the ETag form; a response without an ETag skips
      // the check.
      if ((etag != null) && (!etag.equals(hash))) {
        Log.error("etag:"+ etag +" != hash:"+ hash, null);
        return HttpURLConnection.HTTP_INTERNAL_ERROR;
      }

      return code;
    }

    return conn.getResponseCode();
  }

}
