// Stand-in for Google Play services' FusedLocationProviderClient (see LocationServices.java). It keeps the
// device's location update requests; the example host's `location` line is the device reporting a location,
// which is delivered to each request's PendingIntent as Play services does, unless it moved less than the
// request's smallest displacement since the last one delivered to it.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final Map<PendingIntent, LocationRequest> requests = new LinkedHashMap<>();
    private static final Map<PendingIntent, Location> delivered = new LinkedHashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        synchronized (requests) {
            requests.put(callbackIntent, request);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        synchronized (requests) {
            requests.remove(callbackIntent);
            delivered.remove(callbackIntent);
        }
        return Tasks.forResult(null);
    }

    /**
     * The device reports a location. Returns how many requests it was delivered to; a cancelled
     * PendingIntent drops its request.
     */
    public static int deliverLocation(Context context, Location location) {
        int count = 0;
        synchronized (requests) {
            for (Iterator<Map.Entry<PendingIntent, LocationRequest>> it = requests.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<PendingIntent, LocationRequest> entry = it.next();
                Location last = delivered.get(entry.getKey());
                if (last != null && last.distanceTo(location) < entry.getValue().smallestDisplacement) {
                    continue;
                }
                ArrayList<Location> locations = new ArrayList<>();
                locations.add(location);
                try {
                    entry.getKey().send(context, 0, new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATION_RESULT, locations));
                    delivered.put(entry.getKey(), location);
                    count++;
                } catch (PendingIntent.CanceledException e) {
                    it.remove();
                    delivered.remove(entry.getKey());
                }
            }
        }
        return count;
    }
}
