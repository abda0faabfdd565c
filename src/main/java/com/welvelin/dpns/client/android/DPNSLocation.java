package com.welvelin.dpns.client.android;

import android.location.Location;

/**
 * A location and its geotags, as sent to DPNS.
 */
class DPNSLocation {

    private final Location location;
    private final DPNSGeotags geotags;

    /**
     * @param geotags May be null when no geotag provider is set.
     */
    DPNSLocation(Location location, DPNSGeotags geotags) {
        this.location = location;
        this.geotags = geotags;
    }

    Location getLocation() {
        return location;
    }

    DPNSGeotags getGeotags() {
        return geotags;
    }
}
