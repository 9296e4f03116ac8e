// Stand-in for Google Maps SDK for Android (play-services-maps): com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

/**
 * The map's on-screen controls. The my-location button, while enabled and a fix is known, sits in
 * the top-right corner and moves the camera to the fix.
 */
public final class UiSettings {
    private final Runnable onChange;
    private boolean myLocationButtonEnabled = true;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        onChange.run();
    }
}
