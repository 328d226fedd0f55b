/*
 * Stand-in for com.google.android.gms.location.SettingsClient of Google Play services' location
 * API (play-services-location, not usable here). Checks with Android's LocationManager that the
 * provider each request needs (see LocationRequest) is on: the task succeeds if all are, and
 * fails with an ApiException of status RESOLUTION_REQUIRED if one is off.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest locationRequest : request.getRequests()) {
            if (!locationManager.isProviderEnabled(locationRequest.provider())) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location provider " + locationRequest.provider() + " is off")));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
