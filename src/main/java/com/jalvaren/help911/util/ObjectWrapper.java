package com.jalvaren.help911.util;

/**
 * Mutable holder, so anonymous classes, lambdas and other threads can hand a value (or the
 * exception that replaced it) back to the enclosing code.
 */
public class ObjectWrapper<T> {

    private T object;
    private Exception exception;

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
