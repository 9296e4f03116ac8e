// Stand-in for the Places SDK for Android (com.google.android.libraries.places): widget.Autocomplete.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the intent for AutocompleteActivity and reads its result.
 */
public final class Autocomplete {
    static final String EXTRA_MODE = "places.mode";
    static final String EXTRA_FIELDS = "places.fields";
    static final String EXTRA_ID = "places.id";
    static final String EXTRA_NAME = "places.name";
    static final String EXTRA_ADDRESS = "places.address";
    static final String EXTRA_LAT = "places.lat";
    static final String EXTRA_LNG = "places.lng";
    static final String EXTRA_STATUS = "places.status";

    private Autocomplete() {
    }

    /** The place in a RESULT_OK result. */
    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = intent.hasExtra(EXTRA_LAT)
                ? new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0))
                : null;
        return new Place(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_NAME), latLng,
                intent.getStringExtra(EXTRA_ADDRESS));
    }

    /** The status in a RESULT_ERROR result. */
    public static Status getStatusFromIntent(Intent intent) {
        Status status = intent.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : Status.RESULT_INTERNAL_ERROR;
    }

    /**
     * Reads only mode and fields; the SDK's IntentBuilder also takes country, location bias, type
     * filter and initial query.
     */
    public static final class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public Intent build(Context context) {
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field field : fields) {
                names.add(field.name());
            }
            return new Intent(context, AutocompleteActivity.class)
                    .putExtra(EXTRA_MODE, mode.name())
                    .putStringArrayListExtra(EXTRA_FIELDS, names);
        }
    }
}
