package com.selrorex.util;

import java.io.File;

/**
 * TempFile - a resized copy of an image, made when needed and deleted after use
 */
public class TempFile {

  private File source;
  private Size size;
  private File file;

  /**
   * TempFile
   */
  public TempFile(File source, Size size) {
    this.source = source;
    this.size = size;
  }

  /**
   * createFile
   */
  public File createFile() throws Exception {
    file = ImageUtils.resize(source, size);
    return file;
  }

  /**
   * dispose
   */
  public void dispose() {
    // Nothing to delete if createFile failed or was never called.
    if (file != null) {
      file.delete();
      file = null;
    }
  }

}
