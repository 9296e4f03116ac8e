// Stand-in for Google Maps SDK for Android (play-services-maps): com.google.android.gms.maps.model.BitmapDescriptor.
package com.google.android.gms.maps.model;

/**
 * An image for a marker, named by a drawable resource id.
 */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
