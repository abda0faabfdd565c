// Stand-in for Google Play services' LocationResult (see LocationServices.java): the locations that a
// location update carries in its intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationResult {

    static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATION_RESULT);
    }

    public static LocationResult extractResult(Intent intent) {
        // This stub reads the extra as a list of locations, where Play services stores a parcelled
        // LocationResult.
        ArrayList<Location> locations = hasResult(intent) ? intent.getParcelableArrayListExtra(EXTRA_LOCATION_RESULT) : null;
        return locations == null ? null : new LocationResult(locations);
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
