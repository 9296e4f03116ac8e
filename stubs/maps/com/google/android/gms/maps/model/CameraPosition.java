// Stand-in for Google Maps SDK for Android (play-services-maps): com.google.android.gms.maps.model.CameraPosition.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: the point at the centre of the map and the zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
