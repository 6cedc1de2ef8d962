// Stand-in for Apple's Cocoa-Java bridge: one run loop per thread. A run loop that runs (the
// main thread's, run by NSApplication) performs the timers and selectors that any thread adds to
// it, in the order they fall due.
package com.apple.cocoa.foundation;

import java.util.PriorityQueue;

public class NSRunLoop extends NSObject {
    private static final ThreadLocal current = ThreadLocal.withInitial(NSRunLoop::new);
    private static long sequence = 0;

    private final PriorityQueue queue = new PriorityQueue();
    private boolean running;

    public static NSRunLoop currentRunLoop() {
        return (NSRunLoop) current.get();
    }

    public void addTimerForMode(NSTimer timer, String mode) {
        perform(timer::fire, (long) (timer.timeInterval() * 1000));
    }

    public void performSelectorWithOrder(NSSelector selector, Object target, Object argument, int order, NSArray modes) {
        perform(() -> NSSelector.invokeFitting(selector, target, new Object[] { argument }), 0);
    }

    /** Queues work for this loop's thread, after a delay in milliseconds. */
    public synchronized void perform(Runnable work, long delay) {
        queue.add(new Entry(System.currentTimeMillis() + delay, sequence++, work));
        notifyAll();
    }

    /** Runs until stop; an exception is printed, as Cocoa logs it, and the loop goes on. */
    public void run() {
        running = true;
        while (true) {
            Runnable work;
            synchronized (this) {
                Entry next = (Entry) queue.peek();
                long now = System.currentTimeMillis();
                if (!running) return;
                if (next == null || next.when > now) {
                    try {
                        wait(next == null ? 0 : next.when - now);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                work = ((Entry) queue.poll()).work;
            }
            try {
                work.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public synchronized void stop() {
        running = false;
        notifyAll();
    }

    private static class Entry implements Comparable {
        final long when, seq;
        final Runnable work;

        Entry(long when, long seq, Runnable work) {
            this.when = when;
            this.seq = seq;
            this.work = work;
        }

        public int compareTo(Object o) {
            Entry e = (Entry) o;
            return when != e.when ? Long.compare(when, e.when) : Long.compare(seq, e.seq);
        }
    }
}
