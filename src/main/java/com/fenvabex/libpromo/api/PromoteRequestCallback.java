package com.fenvabex.libpromo.api;

/**
 * Result of a promote data request: the mapped bean (null when the server sent no data) or a
 * failure message.
 */
public interface PromoteRequestCallback<T> {

    /**
     * data may be null when the server sent none.
     */
    void onSuccess(T data);

    void onFailed(String message);
}
