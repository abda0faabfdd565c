// Stand-in for the Gigya sign-in SDK's screen-set plugin callback (no registry serves the SDK): the
// stand-in web bridge calls these as the page's events and requests arrive; each does nothing here.
package com.gigya.android.sdk;

import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent;

public abstract class GigyaPluginCallback<T> {
  public void onLogin(T accountObj) {}

  public void onLogout() {}

  public void onError(GigyaPluginEvent event) {}

  public void onCanceled() {}

  public void onBeforeScreenLoad(GigyaPluginEvent event) {}

  public void onAfterScreenLoad(GigyaPluginEvent event) {}

  public void onFieldChanged(GigyaPluginEvent event) {}

  public void onBeforeValidation(GigyaPluginEvent event) {}

  public void onAfterValidation(GigyaPluginEvent event) {}

  public void onBeforeSubmit(GigyaPluginEvent event) {}

  public void onSubmit(GigyaPluginEvent event) {}

  public void onAfterSubmit(GigyaPluginEvent event) {}

  public void onHide(GigyaPluginEvent event, String reason) {}

  public void onConnectionAdded() {}

  public void onConnectionRemoved() {}
}
