/*
 * Base class for photos, sources and themes. Subclasses supply a key and a property map; toString
 * joins the values in key order with "|", digest hashes that string, and getParameters returns the
 * properties with the digest added.
 */
package com.selrorex.iphoto;

import com.selrorex.util.HashMD5;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

public abstract class Resource {
  public abstract String getKey();
  public abstract SortedMap getProperties();

  public final String digest() {
    return HashMD5.digestB64(toString());
  }

  public final Map getParameters() {
    SortedMap properties = getProperties();
    properties.put("digest", digest());
    return properties;
  }

  /**
   * A null value is appended as "null": for example, {a=x, b=null} gives "x|null".
   */
  public final String toString() {
    Map props = getProperties();
    StringBuffer buf = new StringBuffer();
    for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
      buf.append(props.get(iter.next()));
      if (iter.hasNext()) {
        buf.append("|");
      }
    }
    return buf.toString();
  }
}
