package com.selrorex.util;

import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;

/**
 * WorkerThread - a background thread that reports back to a target on a run loop
 */
public class WorkerThread extends Thread {

  private NSRunLoop runLoop;
  private Object target;
  private String method;
  private boolean cancelled = false;
  private boolean paused = false;

  /**
   * WorkerThread
   */
  public WorkerThread(String name) {
    this(name, NSRunLoop.currentRunLoop(), null, null);
  }

  /**
   * WorkerThread - reports to the run loop of the thread that makes it
   */
  public WorkerThread(String name, Object target, String method) {
    this(name, NSRunLoop.currentRunLoop(), target, method);
  }

  /**
   * WorkerThread
   */
  public WorkerThread(String name, NSRunLoop runLoop, Object target, String method) {
    super(name);
    this.runLoop = runLoop;
    this.target = target;
    this.method = method;
  }

  /**
   * cancel - also releases a paused thread
   */
  public synchronized void cancel() {
    cancelled = true;
    notifyAll();
  }

  /**
   * isCancelled
   */
  public synchronized boolean isCancelled() {
    // While paused, the worker itself waits here until unpause() or cancel(). This is where a
    // paused publish holds, since the publisher checks only isCancelled() between actions.
    while (paused && !cancelled && (Thread.currentThread() == this)) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        // keep waiting
      }
    }
    return cancelled;
  }

  /**
   * pause
   */
  public synchronized void pause() {
    paused = true;
  }

  /**
   * unpause
   */
  public synchronized void unpause() {
    paused = false;
    notifyAll();
  }

  /**
   * isPaused
   */
  public synchronized boolean isPaused() {
    return paused;
  }

  /**
   * finished - calls target.method() on the run loop
   */
  protected void finished() {
    NSTimer timer = new NSTimer(0.0, target, new NSSelector(method, new Class[0]), null, false);
    runLoop.addTimerForMode(timer, "NSDefaultRunLoopMode");
  }

  /**
   * finished - calls target.method(x) on the run loop
   */
  protected void finished(Object x) {
    // The timer would pass itself, so it calls finishedCallback here, which hands x on.
    NSSelector selector = new NSSelector("finishedCallback", new Class[] { NSTimer.class });
    NSTimer timer = new NSTimer(0.0, this, selector, x, false);
    runLoop.addTimerForMode(timer, "NSDefaultRunLoopMode");
  }

  /**
   * finishedCallback - runs on the run loop
   */
  private void finishedCallback(NSTimer timer) {
    try {
      NSSelector selector = new NSSelector(method, new Class[] { Object.class });
      selector.invoke(target, new Object[] { timer.userInfo() });
    }
    catch (Exception e) {
      Log.error("Error calling "+ method, e);
    }
  }

  /**
   * callback - calls target.method(NSTimer) on the run loop, with a null userInfo
   */
  protected void callback() {
    callback(null);
  }

  /**
   * callback - calls target.method(NSTimer) on the run loop, the timer's userInfo giving x
   */
  protected void callback(Object x) {
    NSTimer timer = new NSTimer(0.0, target, new NSSelector(method, new Class[] { NSTimer.class }), x, false);
    runLoop.addTimerForMode(timer, "NSDefaultRunLoopMode");
  }

}
