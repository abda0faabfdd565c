// Stand-in for Google Play services' fused location API (com.google.android.gms:play-services-location):
// the real client needs the Play services app on the device. Only what the push library calls.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
