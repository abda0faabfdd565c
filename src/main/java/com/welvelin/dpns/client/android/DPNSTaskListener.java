package com.welvelin.dpns.client.android;

/**
 * Listener of an operation that has no result.
 */
public abstract class DPNSTaskListener implements DPNSListener<Void> {

    @Override
    public final void onSuccess(final Void result) {
        onSuccess();
    }

    public abstract void onSuccess();

    @Override
    public abstract void onFailure(Throwable t);
}
