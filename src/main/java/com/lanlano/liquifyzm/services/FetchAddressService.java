package com.lanlano.liquifyzm.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the street address of the "location" extra and sends it to the "receiver" extra under
 * "receiver_results". A network failure sends "Check your network connection"; a point without a
 * known address is sent as its "lat, lng".
 */
public class FetchAddressService extends IntentService {

    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;

    private Geocoder geocoder;

    public FetchAddressService() {
        super("FetchAddressService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    public static void enqueueWork(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        Location location = intent.getParcelableExtra("location");

        List<Address> addresses = null;
        String errorMessage = "";

        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = "Check your network connection";
        }

        if (addresses == null || addresses.isEmpty()) {
            // A point with no known address is named by its coordinates
            if (errorMessage.isEmpty()) {
                errorMessage = String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
            }
            deliverResult(receiver, FAILURE_RESULT, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> lines = new ArrayList<>();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            deliverResult(receiver, SUCCESS_RESULT, TextUtils.join(", ", lines));
        }
    }

    private void deliverResult(ResultReceiver receiver, int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("receiver_results", message);
        receiver.send(resultCode, bundle);
    }

    /**
     * Hands each result's text to the listener, on the thread of the given Handler.
     */
    public static class AddressResultReceiver extends ResultReceiver {

        private final AddressReceivedListener listener;

        public AddressResultReceiver(Handler handler, AddressReceivedListener listener) {
            super(handler);
            this.listener = listener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            listener.OnAddressReceived(resultCode, resultData.getString("receiver_results"));
        }

        public interface AddressReceivedListener {
            void OnAddressReceived(int resultCode, String resultData);
        }
    }
}
