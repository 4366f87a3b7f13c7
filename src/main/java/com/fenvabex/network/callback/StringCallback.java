package com.fenvabex.network.callback;

/**
 * The answer of one request made through HttpUtils, delivered on the main thread: the body text
 * of a 2xx answer, or the failure (an answer outside 2xx arrives as retrofit2.HttpException).
 */
public abstract class StringCallback {

    public abstract void onSuccess(String response);

    /**
     * For a non-2xx answer, ((HttpException) throwable).code() gives the status.
     */
    public abstract void onFailure(Throwable throwable);
}
