/*
 * Stand-in for com.directions.route.RouteException of the Google-Directions-Android library (not
 * served here): why no route was found.
 */
package com.directions.route;

public class RouteException extends Exception {

    public RouteException(String message) {
        super(message);
    }
}
