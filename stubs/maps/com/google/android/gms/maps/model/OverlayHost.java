// Stand-in for Google Maps SDK for Android (play-services-maps): the link from a marker, circle or
// polyline back to the map that holds it (the SDK keeps this internal).
package com.google.android.gms.maps.model;

public interface OverlayHost {
    /** Something on the map changed and must be redrawn. */
    void overlayChanged();

    /** The overlay asks to be taken off the map. */
    void removeOverlay(Object overlay);
}
