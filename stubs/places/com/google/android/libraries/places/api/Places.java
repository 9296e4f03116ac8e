// Stand-in for the Places SDK for Android (com.google.android.libraries.places): api.Places.
package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * Holds the key the app initialises Places with. The autocomplete screen answers with an error
 * until this has been called.
 */
public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }
}
