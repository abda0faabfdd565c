/*
 * Runs SDK background work one task at a time on a low-priority daemon thread and reports each
 * result to a DPNSListener on the main thread. submit wraps a Callable in DPNSExecutorFutureTask,
 * whose done hook fetches the result and posts onSuccess or onFailure through a main-looper
 * Handler. executeTaskConditionallyAfterConfigUpdate chains two steps: it runs a
 * DPNSConfigurationTask, then DPNSConditionalTaskListener checks the optional condition after
 * success or failure alike and submits the follow-up Runnable with the caller's listener.
 * getInstance shares one instance.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class DPNSExecutor extends ThreadPoolExecutor {
    /**
     * With zero core threads and an unbounded queue, the queue never fills, so the pool never
     * grows past one thread and tasks run in submission order. That thread ends after 30 idle
     * seconds, and a new one is made on the next submit.
     */
    private static final int CORE_POOL_SIZE = 0;

    private static final int MAXIMUM_POOL_SIZE = 1;

    private static final long KEEP_ALIVE_TIME = 30;

    private static final TimeUnit UNIT = TimeUnit.SECONDS;


    private static final String THREAD_NAME = "DPNS background thread";

    /**
     * Daemon threads do not keep the process's JVM from exiting.
     */
    private static final boolean THREAD_IS_DAEMON = true;

    private static final int THREAD_PRIORITY = Thread.MIN_PRIORITY;


    private static DPNSExecutor instance;

    /**
     * Synchronized so that concurrent first calls still create only one executor.
     */
    static synchronized DPNSExecutor getInstance() {
        if (instance == null) {
            instance = new DPNSExecutor();
        }

        return instance;
    }

    private DPNSExecutor() {
        super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, UNIT,
                new LinkedBlockingQueue<>(), new DPNSExecutorThreadFactory());
    }

    private static class DPNSExecutorThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName(THREAD_NAME);
            thread.setDaemon(THREAD_IS_DAEMON);
            thread.setPriority(THREAD_PRIORITY);
            return thread;
        }
    }

    <ResultType extends ListenerType, ListenerType> void submit(Callable<ResultType> task, DPNSListener<ListenerType> listener) {
        // The listener may be null, in which case done returns early and the result is dropped.
        DPNSExecutorFutureTask<ResultType, ListenerType> futureTask = new DPNSExecutorFutureTask<>(task, listener);
        execute(futureTask);
    }

    <ResultType extends ListenerType, ListenerType> void executeTask(DPNSBackgroundTask<ResultType> task, DPNSListener<ListenerType> listener) {
        submit(task, listener);
    }

    <ListenerType> void executeTaskConditionallyAfterConfigUpdate(Context context, DPNSGlobalPreferences preferences,
                                                                          final Runnable task, final Callable<Boolean> condition, DPNSListener<ListenerType> listener) {
        // The caller's listener is not given to the configuration task. It hears only about the
        // follow-up task, or about an exception thrown by the condition.
        executeTask(new DPNSConfigurationTask(context, preferences),
                new DPNSConditionalTaskListener(task, condition, listener));
    }

    /**
     * Its callbacks are posted to the main thread by done, so the condition is evaluated on the
     * main thread and the task is then queued back onto the executor.
     */
    private class DPNSConditionalTaskListener extends DPNSTaskListener {

        private final Runnable task;
        private final Callable<Boolean> condition;
        private DPNSListener listener;

        DPNSConditionalTaskListener(Runnable task, Callable<Boolean> condition, DPNSListener listener) {
            this.task = task;
            this.condition = condition;
            this.listener = listener;
        }

        @Override
        public void onSuccess() {
            if (DPNSLog.LOG_ENABLED) {
                Log.i("DPNS", "DPNS configuration updated.");
            }
            executeTaskConditionally();
        }

        @Override
        public void onFailure(Throwable t) {
            if (DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", "Failed to update DPNS configuration", t);
            }

            executeTaskConditionally();
        }

        private void executeTaskConditionally() {
            boolean shouldExecute = false;
            if (condition == null) {
                // A null condition means that the task should be executed without a condition.
                shouldExecute = true;
            } else {
                try {
                    // CAUTION: A null return value means that the task should not be executed!
                    Boolean result = condition.call();
                    shouldExecute = result != null && result;
                } catch (Exception e) {
                    if (listener != null) {
                        // An exception from the condition goes to the listener and the task is
                        // skipped.
                        listener.onFailure(e);
                    }
                }
            }

            if (shouldExecute) {
                // Executors.callable gives the Runnable a null result, so the listener's onSuccess
                // receives null.
                submit(java.util.concurrent.Executors.callable(task), listener);
            }
        }
    }

    private class DPNSExecutorFutureTask<ResultType extends ListenerType, ListenerType> extends FutureTask<ResultType> {
        final DPNSListener<ListenerType> listener;
        DPNSExecutorFutureTask(Callable<ResultType> task, DPNSListener<ListenerType> listener) {
            super(task);
            this.listener = listener;
        }

        @Override
        protected void done() {
            super.done();

            if (listener == null) {
                return;
            }

            // get does not block here, because done runs only after the task has completed.
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                ListenerType result = get();
                handler.post(() -> listener.onSuccess(result));
            } catch (ExecutionException | InterruptedException e) {
                // The underlying cause is passed on. A ping that throws RuntimeException wrapping
                // DPNSException reaches onFailure as that RuntimeException, while an
                // InterruptedException or a cause-less ExecutionException is passed on itself.
                Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
                handler.post(() -> listener.onFailure(cause));
            }
        }
    }

}
