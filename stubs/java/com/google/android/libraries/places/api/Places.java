/*
 * Stand-in for com.google.android.libraries.places.api.Places of the Places SDK for Android,
 * which is not served here and needs Google's servers. Only remembers that it was set up and
 * with which key; the place search is the stand-in's AutocompleteActivity.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
