/*
 * An eagerly created singleton that records the app name and version from the main bundle's Info
 * dictionary, along with OS and Java system properties and the default locale. The iPhoto version
 * stays "unknown" until setLibrary is called. toString joins everything into one line:
 * appName/appVersion (osName; osVersion; osArch; osLang) iPhoto/version Java/javaVersion.
 * canAnimate is true only when the OS version starts with 10.4 or 10.5.
 */
package com.selrorex.util;

import com.apple.cocoa.foundation.NSBundle;
import com.selrorex.iphoto.Library;

import java.util.Locale;

/**
 * Info
 */
public class Info {

  /**
   * Built when the class is first used, so the NSBundle and system property lookups happen then,
   * once.
   */
  private static final Info instance = new Info();
  private String osName;
  private String osVersion;
  private String osArch;
  private String osLang;
  private String javaVendor;
  private String javaVersion;
  private String appName;
  private String appVersion;
  private String iPhotoVersion = "unknown";
  private boolean isTiger;
  private boolean isLeopard;

  /**
   * system
   */
  public static Info system() {
    return instance;
  }

  /**
   * Info
   */
  private Info() {
    appName = (String)NSBundle.mainBundle().objectForInfoDictionaryKey("CFBundleName");
    appVersion = (String)NSBundle.mainBundle().objectForInfoDictionaryKey("CFBundleVersion");
    osName = System.getProperty("os.name");
    osVersion = System.getProperty("os.version");
    osArch = System.getProperty("os.arch");
    osLang = Locale.getDefault().toString();
    javaVendor = System.getProperty("java.vendor");
    javaVersion = System.getProperty("java.version");
    // Plain prefix tests: "10.4.11" sets isTiger and "10.5.2" sets isLeopard, while "10.6" sets
    // neither, so canAnimate is false there.
    isTiger = osVersion.startsWith("10.4");
    isLeopard = osVersion.startsWith("10.5");
  }

  /**
   * getOSName
   */
  public String getOSName() {
    return osName;
  }

  /**
   * getOSVersion
   */
  public String getOSVersion() {
    return osVersion;
  }

  /**
   * getOSArch
   */
  public String getOSArch() {
    return osArch;
  }

  /**
   * getJavaVendor
   */
  public String getJavaVendor() {
    return javaVendor;
  }

  /**
   * getJavaVersion
   */
  public String getJavaVersion() {
    return javaVersion;
  }

  /**
   * getAppName
   */
  public String getAppName() {
    return appName;
  }

  /**
   * getAppVersion
   */
  public String getAppVersion() {
    return appVersion;
  }

  /**
   * getIPhotoVersion
   */
  public String getIPhotoVersion() {
    return iPhotoVersion;
  }

  /**
   * setLibrary - sets iPhoto version
   */
  public void setLibrary(Library library) {
    // Overwrites the "unknown" default with whatever the library reports, and later calls replace
    // it again.
    iPhotoVersion = library.getVersion();
  }

  /**
   * canAnimate
   */
  public boolean canAnimate() {
    return isTiger || isLeopard;
  }

  /**
   * toString
   */
  public String toString() {
    return appName +"/"+ appVersion
      +" ("+ osName +"; "+ osVersion +"; "+ osArch +"; "+ osLang +")"
      +" iPhoto/"+ iPhotoVersion
      +" Java/"+ javaVersion;
  }

}
