/*
 * Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity of the Places SDK
 * for Android (not served here; its search asks Google's servers). A plain screen built in code:
 * the person types the place's name, latitude and longitude and presses OK, and the screen
 * returns RESULT_OK with the place (only the fields asked for: ID, NAME, LAT_LNG; the id is
 * "<lat>,<lng>" to six decimals). Back returns RESULT_CANCELED. If Places was never initialised,
 * OK returns RESULT_ERROR with a Status. Autocomplete reads either from the result Intent.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Locale;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private EditText name, latitude, longitude;
    private ArrayList<String> fields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fields = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
        String country = getIntent().getStringExtra(Autocomplete.EXTRA_COUNTRY);

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(country != null ? "Search a place in " + country : "Search a place");
        layout.addView(title);

        name = new EditText(this);
        name.setHint("Place name");
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(name);

        latitude = new EditText(this);
        latitude.setHint("Latitude");
        latitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(latitude);

        longitude = new EditText(this);
        longitude.setHint("Longitude");
        longitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(longitude);

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick();
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }

    /**
     * Returns the typed place. A latitude or longitude that is not a number is marked on its
     * field and the screen stays open.
     */
    private void pick() {
        if (!Places.isInitialized()) {
            Intent data = new Intent();
            data.putExtra(Autocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.DEVELOPER_ERROR, "Places must be initialized first"));
            setResult(RESULT_ERROR, data);
            finish();
            return;
        }

        double lat, lng;
        try {
            lat = Double.parseDouble(latitude.getText().toString().trim());
        } catch (NumberFormatException e) {
            latitude.setError("Enter a number");
            return;
        }
        try {
            lng = Double.parseDouble(longitude.getText().toString().trim());
        } catch (NumberFormatException e) {
            longitude.setError("Enter a number");
            return;
        }

        LatLng latLng = new LatLng(lat, lng);
        String id = String.format(Locale.US, "%.6f,%.6f", latLng.latitude, latLng.longitude);
        Place place = new Place(
                fields.contains(Place.Field.ID.name()) ? id : null,
                fields.contains(Place.Field.NAME.name()) ? name.getText().toString().trim() : null,
                fields.contains(Place.Field.LAT_LNG.name()) ? latLng : null);

        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_PLACE, place);
        setResult(RESULT_OK, data);
        finish();
    }
}
