/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps SDK
 * (play-services-maps, not usable here). Makes the camera moves the app asks the map stand-in
 * for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null, 0);
    }

    /**
     * Fits the bounds inside the map, keeping padding pixels free on every side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds, padding);
    }
}
