/*
 * Stand-in for com.google.android.gms.location.LocationCallback of Google Play services' location
 * API (play-services-location, not usable here). Told of each new fix by the stand-in's
 * FusedLocationProviderClient, on the looper given with the request.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
