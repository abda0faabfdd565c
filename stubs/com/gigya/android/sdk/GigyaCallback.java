// Stand-in for the Gigya sign-in SDK's result callback (no registry serves the SDK): the stand-in
// Gigya answers each call through it.
package com.gigya.android.sdk;

import com.gigya.android.sdk.network.GigyaError;

public abstract class GigyaCallback<T> {
  public abstract void onSuccess(T obj);

  public abstract void onError(GigyaError error);
}
