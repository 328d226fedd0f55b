/*
 * Stand-in for com.google.android.libraries.places.widget.model.AutocompleteActivityMode of the
 * Places SDK for Android (not served here). How the place search screen is shown; the stand-in's
 * AutocompleteActivity always fills the screen.
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
