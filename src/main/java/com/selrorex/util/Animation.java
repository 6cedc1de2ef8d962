package com.selrorex.util;

/**
 * Animation
 */
public interface Animation {

  /**
   * Returns true while the animation is running.
   */
  public boolean isActive();

}
