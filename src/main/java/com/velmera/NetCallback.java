/*
 * Gets a server call's parsed answer, or a failure code and message.
 */
package com.velmera;

public interface NetCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String message);
}
