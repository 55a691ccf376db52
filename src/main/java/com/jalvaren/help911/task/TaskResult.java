package com.jalvaren.help911.task;

/**
 * Outcome of a background task: either a result or the exception that ended it.
 */
public class TaskResult<T> {

    private final T result;
    private final Throwable exception;

    public TaskResult(T result) {
        this.result = result;
        this.exception = null;
    }

    public TaskResult(Throwable exception) {
        this.result = null;
        this.exception = exception;
    }

    public T getResult() {
        return result;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * True when the task ended without an exception, even if its result is null.
     */
    public boolean isSuccess() {
        return exception == null;
    }
}
