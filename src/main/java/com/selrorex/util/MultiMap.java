package com.selrorex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MultiMap - a list of values for each key, keys kept in the order first added
 */
public class MultiMap {

  private final Map map = new LinkedHashMap();

  /**
   * add
   */
  public void add(Object key, Object value) {
    list(key).add(value);
  }

  /**
   * addAll - the key is kept even when values is empty
   */
  public void addAll(Object key, Collection values) {
    list(key).addAll(values);
  }

  /**
   * get - the live list, null for an unknown key
   */
  public List get(Object key) {
    return (List)map.get(key);
  }

  /**
   * keys
   */
  public List keys() {
    return new ArrayList(map.keySet());
  }

  /**
   * values - every key's values, in key order
   */
  public List values() {
    List values = new ArrayList();
    for (Iterator iter = map.values().iterator(); iter.hasNext();) {
      values.addAll((List)iter.next());
    }
    return values;
  }

  /**
   * list
   */
  private List list(Object key) {
    List list = (List)map.get(key);
    if (list == null) {
      list = new ArrayList();
      map.put(key, list);
    }
    return list;
  }

}
