/*
 * Stand-in for com.google.android.gms.maps.model.JointType of the Google Maps SDK
 * (play-services-maps, not usable here): how a polygon's outline joins at its vertices.
 */
package com.google.android.gms.maps.model;

public final class JointType {

    public static final int DEFAULT = 0;
    public static final int ROUND = 2;

    private JointType() {
    }
}
