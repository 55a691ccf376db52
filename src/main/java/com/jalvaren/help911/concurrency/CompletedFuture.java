/*
 * Wraps a value already in hand as a Future that is done at once, so no background work is
 * involved.
 */
package com.jalvaren.help911.concurrency;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that is done from the start and holds the given result.
 */
public class CompletedFuture<T> implements Future<T> {

    private final T result;

    private CompletedFuture(T result) {
        this.result = result;
    }

    public static <T> CompletedFuture<T> withResult(T result) {
        return new CompletedFuture<>(result);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling always fails because the future is already done, as the Future contract
        // requires.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return result;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        // Never blocks, so the timeout is ignored; a null result is returned as null.
        return result;
    }
}
