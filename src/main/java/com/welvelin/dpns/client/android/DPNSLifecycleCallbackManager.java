/*
 * Forwards the application's activity lifecycle events to a list of DPNSLifecycleCallback objects,
 * all held by one process-wide instance. getInstance creates that instance lazily under the class
 * lock. addDPNSLifecycleCallback registers callbacks, keeping at most one per concrete class. Each
 * on... method walks the list in insertion order and calls the same method on every entry. The
 * list is copy-on-write, so dispatch iterates a snapshot without locking, while registration runs
 * synchronized.
 */
package com.welvelin.dpns.client.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.LifecycleObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one receiver of the application's activity lifecycle events, handing each event to every
 * library callback. The engine also adds it to the process lifecycle.
 */
class DPNSLifecycleCallbackManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private static DPNSLifecycleCallbackManager instance;

    /**
     * Copy-on-write lets the dispatch methods iterate without the monitor. A callback added while
     * an event is being delivered does not get that event, and iteration never throws
     * ConcurrentModificationException.
     */
    private final List<DPNSLifecycleCallback> callbacks = new CopyOnWriteArrayList<>();

    static synchronized DPNSLifecycleCallbackManager getInstance() {
        if (instance == null) {
            instance = new DPNSLifecycleCallbackManager();
        }
        return instance;
    }

    /**
     * Adds the callback unless one of the same class is already there, so that engines built again
     * do not repeat callbacks.
     */
    synchronized void addDPNSLifecycleCallback(final DPNSLifecycleCallback callback) {
        // Compares exact runtime classes, so a subclass of a registered callback's class is still
        // added. The check and the add run under the same lock, so two threads cannot both add the
        // same class.
        for (DPNSLifecycleCallback existing : callbacks) {
            if (existing.getClass() == callback.getClass()) {
                return;
            }
        }
        callbacks.add(callback);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (DPNSLifecycleCallback callback : callbacks) {
            callback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (DPNSLifecycleCallback callback : callbacks) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (DPNSLifecycleCallback callback : callbacks) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (DPNSLifecycleCallback callback : callbacks) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (DPNSLifecycleCallback callback : callbacks) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (DPNSLifecycleCallback callback : callbacks) {
            callback.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (DPNSLifecycleCallback callback : callbacks) {
            callback.onActivityDestroyed(activity);
        }
    }
}
