// Stand-in for the Gigya sign-in SDK's account model (no registry serves the SDK): the fields that
// the stand-in Gigya fills from an account's JSON and that the app serialises for JS.
package com.gigya.android.sdk.account.models;

import java.util.Map;

public class GigyaAccount {
  private String UID;
  private boolean isVerified;
  private Map<String, Object> profile;
  private Map<String, Object> data;

  public String getUID() {
    return UID;
  }

  public boolean isVerified() {
    return isVerified;
  }
}
