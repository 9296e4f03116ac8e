// Stand-in for the Places SDK for Android (com.google.android.libraries.places): api.model.Place.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place picked by the user. Fields that were not asked for are null.
 */
public final class Place {
    public enum Field {
        ID, NAME, LAT_LNG, ADDRESS
    }

    private final String id;
    private final String name;
    private final LatLng latLng;
    private final String address;

    public Place(String id, String name, LatLng latLng, String address) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getAddress() {
        return address;
    }
}
