package com.selrorex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * DigestOutputStream wraps an existing output stream and computes an
 * MD5 message digest as data is written. When closed, it
 * will close the wrapped stream.
 * 
 * This class is not thread safe.
 */
public class DigestOutputStream extends OutputStream {

  private OutputStream output;
  private MessageDigest digest;

  /**
   * DigestOutputStream()
   */
  public DigestOutputStream() {
    // With no wrapped stream, bytes are only digested and discarded. This lets a caller hash data
    // without writing it anywhere.
    this(null);
  }

  /**
   * DigestOutputStream(OutputStream)
   */
  public DigestOutputStream(OutputStream os) {
    try {
      output = os;
      digest = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * write(int)
   */
  public void write(int value) throws IOException {
    if (output != null) {
      output.write(value);
    }
    // Only the low 8 bits of value are used, as the OutputStream contract requires.
    digest.update((byte)value);
  }

  /**
   * close()
   */
  public void close() throws IOException {
    if (output != null) {
      output.close();
    }
  }

  /**
   * flush()
   */
  public void flush() throws IOException {
    if (output != null) {
      output.flush();
    }
  }

  /**
   * getDigest()
   */
  public String getDigest() {
    // MessageDigest.digest() resets the digest, so a second call hashes only the bytes written
    // after the first call.
    return Utils.asHex(digest.digest());
  }

}
