/*
 * Stand-in for com.google.android.gms.maps.model.PolygonOptions of the Google Maps SDK
 * (play-services-maps, not usable here). The vertices GoogleMap.addPolygon makes a Polygon from.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();

    public PolygonOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
