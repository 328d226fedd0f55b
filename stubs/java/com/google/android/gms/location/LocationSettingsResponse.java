/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResponse of Google Play services'
 * location API (play-services-location, not usable here). The answer of a successful settings
 * check; it carries nothing the app reads.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
