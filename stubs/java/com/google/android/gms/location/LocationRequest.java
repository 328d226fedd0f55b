/*
 * Stand-in for com.google.android.gms.location.LocationRequest of Google Play services' location
 * API (play-services-location), which needs Play services on the device. How precise the wanted
 * fixes are; the stand-in's FusedLocationProviderClient picks Android's GPS provider for high
 * accuracy and the network provider otherwise.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * The Android location provider that serves this request.
     */
    String provider() {
        return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
