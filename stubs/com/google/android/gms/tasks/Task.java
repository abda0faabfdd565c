// Stand-in for Play services' Task: the stand-ins of Play services and Firebase answer at once, so a
// task is complete when it is made, with a result or a failure. Listeners are called on the main
// thread, as the real Task calls them.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public TResult getResult() {
    if (exception != null) {
      throw new IllegalStateException("The task failed", exception);
    }
    return result;
  }

  public Exception getException() {
    return exception;
  }

  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    return this;
  }
}
