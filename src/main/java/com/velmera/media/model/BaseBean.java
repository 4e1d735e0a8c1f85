/*
 * Pairs an answer's code and message with a typed payload; without reflective filling, code stays
 * 0 and data null.
 */
package com.velmera.media.model;

/**
 * The envelope of every server answer.
 */
public class BaseBean<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }
}
