/*
 * Represents one library image, built by Library from its path, thumbnail path, caption, comment
 * and date. size, modDate, timestamp and the list of scaled Image variants stay null until
 * loadDetails runs, and detailsLoaded reports whether it has. Enablement is stored in Prefs per
 * album, so the same photo can be on in one album and off in another. getProperties supplies the
 * values Resource hashes into the digest.
 */
package com.selrorex.iphoto;

import com.selrorex.cocoa.RunLoop;
import com.selrorex.util.ImageCache;
import com.selrorex.util.ImageProps;
import com.selrorex.util.ImageUtils;
import com.selrorex.util.Prefs;
import com.selrorex.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Photo extends Resource  {
  private String   key, path, thumbPath, timestamp;
  private Date     date, modDate;
  private Size     size;
  private File     file = null;

  public  String   title;
  public  String   comments;
  public  List     images = null;

  public Photo(String key, String path, String thumbPath, String title, String comments, Date date) {
    this.key       = key;
    this.path      = path;
    this.thumbPath = thumbPath;
    this.title     = title;
    this.comments  = comments;
    this.date      = date;
  }

  public String getKey() {
    return key;
  }

  /**
   * The File is resolved once and cached; File.length is 0 both for an empty file and for a
   * missing one.
   */
  public File getFile() {
    if (file == null) {
      file = new File(path);
      if (file.length() == 0) {
        // empty or missing file: try the path as an alias
        file = new File(RunLoop.getInstance().resolveAlias(path));
      }
    }
    return file;
  }

  public String getThumbFile() {
    return thumbPath;
  }

  public Date getDate() {
    return date;
  }

  public Date getModDate() {
    return modDate;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public Size getSize() {
    return size;
  }

  /**
   * The Prefs entry is the album key, a dash and the photo key: for example, album "12" and photo
   * "345" give "12-345".
   */
  public boolean isEnabled(Source album) {
    return Prefs.groupContainsKey("enabled-items", album.getKey() + "-" + key);
  }

  public void setEnabled(Source album, boolean enabled) {
    Prefs.setGroupContainsKey("enabled-items", enabled, album.getKey() + "-" + key);
  }

  public boolean detailsLoaded() {
    return images != null;
  }

  /**
   * Reads image properties from the cache, or from the file on a miss (storing them in the cache),
   * and returns true only on a cache hit. modDate must be non-null for the timestamp. Each call
   * replaces images with a new list, and each of the eight min/max bands adds an Image only when
   * ImageUtils.resize returns a size.
   */
  public boolean loadDetails(ImageCache cache) throws Exception {
    boolean fromCache = true;
    ImageProps props = cache.getProps(getFile());
    if (props == null) {
      props = new ImageProps(getFile());
      cache.cacheProps(props);
      fromCache = false;
    }
    size = new Size(props);
    modDate = props.getLastModified();
    timestamp = String.valueOf(modDate.getTime());
    images = new ArrayList();
    loadImage(0, 72);
    loadImage(72, 144);
    loadImage(144, 288);
    loadImage(288, 408);
    loadImage(460, 512);
    loadImage(576, 640);
    loadImage(640, 720);
    loadImage(720, 800);
    return fromCache;
  }

  private void loadImage(int min, int max) {
    Size s = ImageUtils.resize(size, max, min);
    if (s != null) {
      images.add(new Image(this, s));
    }
  }

  /**
   * TreeMap orders the keys alphabetically (comments, date, height, timestamp, title, type,
   * width), and that order fixes the string Resource hashes.
   */
  public SortedMap getProperties() {
    TreeMap props = new TreeMap();
    props.put("title",     title);
    props.put("comments",  comments);
    props.put("date",      date);
    props.put("timestamp", timestamp);
    props.put("width",     Size.getWidth(size));
    props.put("height",    Size.getHeight(size));
    props.put("type",      "photo");
    return props;
  }
}
