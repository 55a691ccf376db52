/*
 * Adapts a Play services Task to java.util.concurrent.Future: a one-shot latch opened by the
 * task's completion listener makes get block until the task finishes, and result() then maps the
 * end state. Cancellation becomes CancellationException, failure an ExecutionException wrapping
 * the task's exception, and success the task's result.
 */
package com.jalvaren.help911.concurrency;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future over a Play services Task. The completion listener runs on the completing thread, so
 * get() may also be called on the main thread. A Task cannot be cancelled from outside.
 */
public class GmsTaskFuture<T> implements Future<T> {

    private final Task<T> task;
    /**
     * Counted down once, on completion of any kind: success, failure or cancellation.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    public GmsTaskFuture(Task<T> task) {
        this.task = task;
        task.addOnCompleteListener(Runnable::run, completed -> latch.countDown());
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return task.isCanceled();
    }

    @Override
    public boolean isDone() {
        return task.isComplete();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        latch.await();
        return result();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private T result() throws ExecutionException {
        // Checked before isSuccessful because a cancelled task is also unsuccessful; the other
        // order would report cancellation as an ExecutionException.
        if (task.isCanceled()) {
            throw new CancellationException();
        }
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
