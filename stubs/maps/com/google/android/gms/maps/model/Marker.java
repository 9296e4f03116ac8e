// Stand-in for Google Maps SDK for Android (play-services-maps): com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

public final class Marker {
    private final OverlayHost host;
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * Fixed here; the SDK's Marker also has setTitle, along with snippet, anchor and visibility.
     */
    private final String title;
    private Object tag;

    public Marker(OverlayHost host, MarkerOptions options) {
        this.host = host;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.overlayChanged();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.overlayChanged();
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        host.removeOverlay(this);
    }
}
