package com.welvelin.dpns.client.android;

import android.content.Context;
import android.location.Location;

/**
 * Gives the geotags of a location. The app sets its class with {@code DPNS.setGeotagProvider}; an
 * instance is created for every location by the public no-argument constructor.
 */
public interface DPNSGeotagProvider {

    DPNSGeotags getGeotags(Context context, Location location);
}
