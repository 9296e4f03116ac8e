// Stand-in for the Places SDK for Android (com.google.android.libraries.places): widget.AutocompleteActivity.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Lets the user give a place by typing its name, address and coordinates (there is no place
 * search behind this stand-in). OK returns RESULT_OK with the place; Cancel or Back returns
 * RESULT_CANCELED; without Places.initialize it returns RESULT_ERROR with a status. The fields are
 * android.R.id.text1 (name), text2 (address), edit (latitude) and input (longitude); the buttons
 * are android.R.id.button1 (OK) and button2 (Cancel). Both modes show the same form.
 */
public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    private EditText name;
    private EditText address;
    private EditText latitude;
    private EditText longitude;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Places.isInitialized()) {
            setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS,
                    new Status(CommonStatusCodes.DEVELOPER_ERROR, "Places must be initialized first.")));
            finish();
            return;
        }
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        name = field(root, android.R.id.text1, "Name", InputType.TYPE_CLASS_TEXT);
        address = field(root, android.R.id.text2, "Address", InputType.TYPE_CLASS_TEXT);
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitude = field(root, android.R.id.edit, "Latitude", number);
        longitude = field(root, android.R.id.input, "Longitude", number);

        error = new TextView(this);
        error.setTextColor(Color.RED);
        root.addView(error);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);
        setContentView(root);
    }

    private EditText field(LinearLayout root, int id, String hint, int inputType) {
        EditText edit = new EditText(this);
        edit.setId(id);
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setInputType(inputType);
        root.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return edit;
    }

    private void confirm() {
        String placeName = name.getText().toString().trim();
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(latitude.getText().toString().trim());
            lng = Double.parseDouble(longitude.getText().toString().trim());
        } catch (NumberFormatException e) {
            error.setText("Latitude and longitude must be numbers");
            return;
        }
        if (TextUtils.isEmpty(placeName)) {
            error.setText("Enter a name");
            return;
        }
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) {
            error.setText("Latitude must lie in [-90, 90] and longitude in [-180, 180]");
            return;
        }
        String placeAddress = address.getText().toString().trim();
        ArrayList<String> fields = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
        Intent result = new Intent();
        if (wants(fields, Place.Field.ID)) {
            // A fresh random UUID on every pick, so the same typed place never gets the same id
            // twice, while the SDK's place ids stay stable for a place.
            result.putExtra(Autocomplete.EXTRA_ID, UUID.randomUUID().toString());
        }
        if (wants(fields, Place.Field.NAME)) {
            result.putExtra(Autocomplete.EXTRA_NAME, placeName);
        }
        if (wants(fields, Place.Field.ADDRESS)) {
            // Falls back to the typed name when no address was given, where the SDK returns the
            // place's own formatted address.
            result.putExtra(Autocomplete.EXTRA_ADDRESS, TextUtils.isEmpty(placeAddress) ? placeName : placeAddress);
        }
        if (wants(fields, Place.Field.LAT_LNG)) {
            result.putExtra(Autocomplete.EXTRA_LAT, lat);
            result.putExtra(Autocomplete.EXTRA_LNG, lng);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private static boolean wants(ArrayList<String> fields, Place.Field field) {
        return fields != null && fields.contains(field.name());
    }
}
