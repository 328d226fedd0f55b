/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps SDK
 * (play-services-maps, not usable here). Told by SupportMapFragment.getMapAsync when its map
 * stand-in is ready, on the main thread.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
