// Stand-in for Google Maps SDK for Android (play-services-maps): com.google.android.gms.maps.model.Circle.
package com.google.android.gms.maps.model;

public final class Circle {
    private final OverlayHost host;
    private LatLng center;
    private double radius;
    /**
     * Fixed when the circle is made; the SDK's Circle also has setStrokeColor and setFillColor.
     */
    private final int strokeColor;
    private final int fillColor;

    public Circle(OverlayHost host, CircleOptions options) {
        this.host = host;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        host.overlayChanged();
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        host.overlayChanged();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
