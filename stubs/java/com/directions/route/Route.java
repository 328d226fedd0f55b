/*
 * Stand-in for com.directions.route.Route of the Google-Directions-Android library (not served
 * here). One route the stand-in's Routing worked out: its points, length in metres and duration
 * in seconds.
 */
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Route {

    private final List<LatLng> points;
    private final int distanceValue;
    private final int durationValue;

    Route(List<LatLng> points, int distanceValue, int durationValue) {
        this.points = points;
        this.distanceValue = distanceValue;
        this.durationValue = durationValue;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getDistanceValue() {
        return distanceValue;
    }

    public int getDurationValue() {
        return durationValue;
    }
}
