// Stand-in for Google Play services' fused location (play-services-location): hands on to
// android.location.LocationManager, because the Play services app is not on these machines.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
