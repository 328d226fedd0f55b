/*
 * Answers whether a connected active network exists by posting the check to the main looper and
 * handing the result to the listener once per execute call.
 */
package com.lanlano.liquifyzm.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks whether the device has a connected active network. execute() returns at once; the
 * answer comes once, later, on the main thread.
 */
public class InternetCheck {

    private final Context context;
    private final InternetCheckResponse response;

    public InternetCheck(Context context, InternetCheckResponse response) {
        // Kept as the application context so a pending post holds no reference to the calling
        // activity.
        this.context = context.getApplicationContext();
        this.response = response;
    }

    public void execute() {
        // Posted even when already on the main thread, so the callback never runs inside execute
        // itself; the check then runs on the main thread too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                response.OnInternetCheckComplete(isConnected());
            }
        });
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network, as when no network is up, counts as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public interface InternetCheckResponse {
        void OnInternetCheckComplete(boolean isConnected);
    }
}
