// Stand-in for Google Play services' fused location (play-services-location): hands on to
// android.location.LocationManager, because the Play services app is not on these machines.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Shared by all clients, as the Play services app is. */
    private static final Map<LocationCallback, LocationListener> UPDATES = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known location of the enabled providers, GPS first; null when none has one. */
    public Task<Location> getLastLocation() {
        List<String> providers = new ArrayList<>(locationManager.getProviders(true));
        if (providers.remove(LocationManager.GPS_PROVIDER)) providers.add(0, LocationManager.GPS_PROVIDER);
        Location location = null;
        for (int i = 0; location == null && i < providers.size(); i++) {
            location = locationManager.getLastKnownLocation(providers.get(i));
        }
        return new Task<>(location);
    }

    /** Updates from GPS when it is enabled, else from the first enabled provider; null looper: main. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        List<String> enabled = locationManager.getProviders(true);
        String provider = enabled.contains(LocationManager.GPS_PROVIDER) || enabled.isEmpty()
                ? LocationManager.GPS_PROVIDER : enabled.get(0);
        LocationListener listener =
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        synchronized (UPDATES) {
            LocationListener previous = UPDATES.put(callback, listener);
            if (previous != null) locationManager.removeUpdates(previous);
        }
        locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (UPDATES) {
            listener = UPDATES.remove(callback);
        }
        if (listener != null) locationManager.removeUpdates(listener);
        return new Task<>(null);
    }
}
