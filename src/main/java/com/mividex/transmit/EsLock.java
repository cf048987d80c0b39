package com.mividex.transmit;

/**
 * A latch one thread waits on in lock() until another calls unlock().
 */
public class EsLock {
    private boolean locked;

    public synchronized void lock() {
        locked = true;
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                locked = false;
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized void unlock() {
        locked = false;
        notifyAll();
    }

    /** True while a thread waits in lock(). */
    public synchronized boolean isLocked() {
        return locked;
    }
}
