/*
 * Stand-in for com.google.android.gms.maps.model.Polygon of the Google Maps SDK
 * (play-services-maps, not usable here). An outlined area on the map stand-in; changing its
 * outline redraws the map. Made by GoogleMap.addPolygon (the Runnable is how it asks the map to
 * redraw).
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;
    private int strokeColor = Color.BLACK;
    private int strokeJointType = JointType.DEFAULT;
    private float strokeWidth = 10;
    private boolean geodesic;
    private final Runnable onChange;

    public Polygon(PolygonOptions options, Runnable onChange) {
        this.points = new ArrayList<>(options.getPoints());
        this.onChange = onChange;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        onChange.run();
    }

    public int getStrokeJointType() {
        return strokeJointType;
    }

    public void setStrokeJointType(int jointType) {
        this.strokeJointType = jointType;
        onChange.run();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        onChange.run();
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
        onChange.run();
    }
}
