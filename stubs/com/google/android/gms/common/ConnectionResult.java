// Stand-in for Google Play services' result codes (see GoogleApiAvailability): only the code the
// library compares with.
package com.google.android.gms.common;

public class ConnectionResult {
  public static final int SUCCESS = 0;
}
