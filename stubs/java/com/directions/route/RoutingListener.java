/*
 * Stand-in for com.directions.route.RoutingListener of the Google-Directions-Android library (not
 * served here). Hears how a Routing request goes.
 */
package com.directions.route;

import java.util.ArrayList;

public interface RoutingListener {

    void onRoutingFailure(RouteException e);

    void onRoutingStart();

    void onRoutingSuccess(ArrayList<Route> route, int shortestRouteIndex);

    void onRoutingCancelled();
}
