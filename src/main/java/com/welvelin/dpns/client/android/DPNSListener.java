package com.welvelin.dpns.client.android;

/**
 * Receives the result of an asynchronous DPNS operation on the main thread.
 *
 * @param <T> The type of the result.
 */
public interface DPNSListener<T> {

    void onSuccess(T result);

    void onFailure(Throwable t);
}
