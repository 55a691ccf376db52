/*
 * Blocks callers on a private monitor until awake() wakes all waiters or the timeout passes. An
 * interrupt during the wait is rethrown as a RuntimeException.
 */
package com.jalvaren.help911.service;

public class WaitLock {
    private final Object mutex = new Object();
    /**
     * timeout is in milliseconds; 0 waits with no limit, as Object.wait does.
     */
    public void await(long timeout) {
        synchronized (mutex) {
            try {
                mutex.wait(timeout);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void await() {
        synchronized (mutex) {
            try {
                mutex.wait();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void awake() {
        synchronized (mutex) {
            mutex.notifyAll();
        }
    }
}
