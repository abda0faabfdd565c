// Stand-in for the Gigya sign-in SDK's login/register callback (no registry serves the SDK).
package com.gigya.android.sdk;

public abstract class GigyaLoginCallback<T> extends GigyaCallback<T> {
}
