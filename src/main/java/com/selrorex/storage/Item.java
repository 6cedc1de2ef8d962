/*
 * Describes one stored image, whose storage path encodes the photo key, the modification time and
 * the pixel size. makePath builds such a path for an upload, and setPath parses one back into key,
 * stamp, width, height and extension. The stored byte size and hash are not in the path and are
 * set separately.
 */
package com.selrorex.storage;

import com.selrorex.iphoto.Image;
import com.selrorex.iphoto.Photo;
import com.selrorex.util.Prefs;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Item {
	
	/**
	 * Groups: 1 user prefix, 2 photo key, 3 stamp, 4 width, 5 height, 6 extension; for example
	 * "bob/abc-1200-640x480.jpg" gives key "abc", stamp 1200 and size 640x480.
	 */
	private static final String PATH_REGEX = "(\\S+)/(\\S+)-([0-9]+)-([0-9]+)x([0-9]+)\\.(\\S+)";
	private static final Pattern PATH_PATTERN = Pattern.compile(PATH_REGEX);
	
	/**
	 * Builds a path in the shape PATH_REGEX parses back. The username is lowercased to match the
	 * listing prefix used in S3Get.
	 */
	public static String makePath(Photo photo, Image image) {
		return Prefs.instance().username().toLowerCase() + "/" + photo.getKey() + "-" + photo.getModDate().getTime()
			+ "-" + image.getWidth() + "x" + image.getHeight() + ".jpg";
	}

	private String path;
	private String hash;
	private Date date;
	private String key;
	/**
	 * Milliseconds from the photo's modification date, as written by makePath; Storage compares it
	 * against the current date to spot edits.
	 */
	private long stamp;
	private int width;
	private int height;
	private long size;
	private String ext;
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		// The result of find() is not checked, so a path that does not match makes group(2) throw
		// IllegalStateException before any field is assigned.
		Matcher matcher = PATH_PATTERN.matcher(path);
		matcher.find();
		key = matcher.group(2);
		stamp = Long.parseLong(matcher.group(3));
		width = Integer.parseInt(matcher.group(4));
		height = Integer.parseInt(matcher.group(5));
		ext = matcher.group(6);
		this.path = path;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public String getKey() {
		return key;
	}
	public long getStamp() {
		return stamp;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public String getExt() {
		return ext;
	}
}
