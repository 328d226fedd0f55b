/*
 * Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK
 * (play-services-maps, not usable here). A marker on the map stand-in; moving or turning it
 * redraws the map. Made by GoogleMap.addMarker (the Runnable is how it asks the map to redraw).
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private float rotation;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final Runnable onChange;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        onChange.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
