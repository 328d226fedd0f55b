/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK
 * (play-services-maps, not usable here). A camera move made by CameraUpdateFactory: either a
 * fixed camera position, or "fit these bounds with this padding", which the map works out from
 * its own size when the move is applied.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition resolve(GoogleMap map) {
        if (position != null) {
            return position;
        }
        return map.fitBounds(bounds, padding);
    }
}
