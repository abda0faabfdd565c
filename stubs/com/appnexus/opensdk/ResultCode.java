// Stand-in for the AppNexus (Xandr) SDK's request result, which no registry serves: why an ad
// request failed, as a code and a message.
package com.appnexus.opensdk;

public final class ResultCode {
  public static final int INVALID_REQUEST = 1;
  public static final int UNABLE_TO_FILL = 2;

  private final int code;
  private final String message;

  ResultCode(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() { return code; }

  public String getMessage() { return message; }
}
