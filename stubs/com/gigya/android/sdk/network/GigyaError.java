// Stand-in for the Gigya sign-in SDK's error (no registry serves the SDK): the error code, message
// and the whole JSON answer of a refused call of the stand-in Gigya.
package com.gigya.android.sdk.network;

public class GigyaError {
  private final int errorCode;
  private final String localizedMessage;
  private final String data;

  public GigyaError(int errorCode, String localizedMessage, String data) {
    this.errorCode = errorCode;
    this.localizedMessage = localizedMessage;
    this.data = data;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getLocalizedMessage() {
    return localizedMessage;
  }

  public String getData() {
    return data;
  }
}
