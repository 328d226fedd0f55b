/*
 * Stand-in for com.directions.route.Routing of the Google-Directions-Android library (not served
 * here; it asks Google's Directions API, unreachable from here). The route is worked out from
 * the waypoints alone: it runs straight from each waypoint to the next, its distance is the sum
 * of the great-circle distances, and its duration is that distance at the travel mode's assumed
 * town speed. Fewer than two waypoints fail with a RouteException.
 */
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Routing extends AbstractRouting {

    private final TravelMode travelMode;
    private final List<LatLng> waypoints;

    private Routing(Builder builder) {
        super(builder.listener);
        this.travelMode = builder.travelMode;
        this.waypoints = builder.waypoints;
    }

    @Override
    protected ArrayList<Route> findRoutes() throws RouteException {
        if (waypoints == null || waypoints.size() < 2) {
            throw new RouteException("A route needs at least two waypoints");
        }
        double distance = SphericalUtil.computeLength(waypoints);
        int duration = (int) Math.round(distance / travelMode.metresPerSecond);
        ArrayList<Route> routes = new ArrayList<>();
        routes.add(new Route(new ArrayList<>(waypoints), (int) Math.round(distance), duration));
        return routes;
    }

    public static class Builder {
        private TravelMode travelMode = TravelMode.DRIVING;
        private List<LatLng> waypoints;
        private RoutingListener listener;
        private boolean alternativeRoutes;
        private String key;

        public Builder travelMode(TravelMode travelMode) {
            this.travelMode = travelMode;
            return this;
        }

        /**
         * The stand-in finds one route whatever this says.
         */
        public Builder alternativeRoutes(boolean alternativeRoutes) {
            this.alternativeRoutes = alternativeRoutes;
            return this;
        }

        public Builder waypoints(LatLng... points) {
            this.waypoints = Arrays.asList(points);
            return this;
        }

        /**
         * The Directions API key; the stand-in asks no server, so it only keeps it.
         */
        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
