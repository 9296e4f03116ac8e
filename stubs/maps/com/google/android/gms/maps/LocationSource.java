// Stand-in for Google Maps SDK for Android (play-services-maps): com.google.android.gms.maps.LocationSource.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Supplies the map's my-location layer with fixes: the map calls activate with the listener it
 * wants fixes on, and deactivate when it no longer needs them.
 */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
