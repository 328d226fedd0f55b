/*
 * Stand-in for com.google.android.libraries.places.widget.Autocomplete of the Places SDK for
 * Android (not served here). Builds the Intent that opens the stand-in's AutocompleteActivity
 * and reads the place (or the error status) from the Intent it returns.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {

    static final String EXTRA_FIELDS = "places_autocomplete_fields";
    static final String EXTRA_COUNTRY = "places_autocomplete_country";
    static final String EXTRA_PLACE = "places_autocomplete_place";
    static final String EXTRA_STATUS = "places_autocomplete_status";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    public static class IntentBuilder {
        private final List<Place.Field> fields;
        private String country;

        /**
         * The stand-in's search screen always fills the screen, whatever the mode.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = fields;
        }

        public IntentBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Intent build(Context context) {
            ArrayList<String> fieldNames = new ArrayList<>();
            for (Place.Field field : fields) {
                fieldNames.add(field.name());
            }
            Intent intent = new Intent(context, AutocompleteActivity.class);
            intent.putStringArrayListExtra(EXTRA_FIELDS, fieldNames);
            intent.putExtra(EXTRA_COUNTRY, country);
            return intent;
        }
    }
}
