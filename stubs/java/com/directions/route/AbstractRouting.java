/*
 * Stand-in for com.directions.route.AbstractRouting of the Google-Directions-Android library
 * (com.directions.route, not served here; it asks Google's Directions API). The request's
 * running: execute() tells the listener onRoutingStart at once, works the routes out, then tells
 * it onRoutingSuccess (or onRoutingFailure) on the main thread, as the library's AsyncTask does.
 */
package com.directions.route;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class AbstractRouting {

    /**
     * How the route is travelled, with the average speed the stand-in assumes in town.
     */
    public enum TravelMode {
        DRIVING(30);

        final double metresPerSecond;

        TravelMode(double kilometresPerHour) {
            this.metresPerSecond = kilometresPerHour * 1000 / 3600;
        }
    }

    protected final RoutingListener listener;

    protected AbstractRouting(RoutingListener listener) {
        this.listener = listener;
    }

    /**
     * The routes found; the first is the shortest.
     */
    protected abstract ArrayList<Route> findRoutes() throws RouteException;

    public void execute() {
        if (listener != null) {
            listener.onRoutingStart();
        }
        ArrayList<Route> routes = null;
        RouteException failure = null;
        try {
            routes = findRoutes();
        } catch (RouteException e) {
            failure = e;
        }
        final ArrayList<Route> result = routes;
        final RouteException error = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onRoutingFailure(error);
                } else {
                    listener.onRoutingSuccess(result, 0);
                }
            }
        });
    }
}
