// Stand-in for Google Maps SDK for Android (play-services-maps): com.google.android.gms.maps.MapView.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A view showing one GoogleMap. It draws plainly on its canvas, in Web Mercator at the camera's
 * zoom: a tile grid for the ground, then circles, polylines, markers and the my-location dot. It
 * has no map tiles. Dragging pans the camera; tapping a marker hands it to the marker click
 * listener, and when that does not consume it the camera centres on the marker.
 */
public class MapView extends FrameLayout {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final String STATE_LAT = "MapView.camera.lat";
    private static final String STATE_LNG = "MapView.camera.lng";
    private static final String STATE_ZOOM = "MapView.camera.zoom";

    private final GoogleMap map;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Drawable> icons = new HashMap<>();
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setClickable(true);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        map = new GoogleMap(this);
    }

    /** Hands the map to the callback on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            map.target = new LatLng(savedInstanceState.getDouble(STATE_LAT), savedInstanceState.getDouble(STATE_LNG));
            map.zoom = savedInstanceState.getFloat(STATE_ZOOM);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble(STATE_LAT, map.target.latitude);
        outState.putDouble(STATE_LNG, map.target.longitude);
        outState.putFloat(STATE_ZOOM, map.zoom);
    }

    // The map draws on demand and holds no renderer, so starting, resuming, pausing and stopping
    // have nothing to do.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** Drops the icon cache. */
    public void onLowMemory() {
        icons.clear();
    }

    /** Ends the my-location layer, which deactivates the location source. */
    public void onDestroy() {
        if (map.isMyLocationEnabled()) {
            map.setMyLocationEnabled(false);
        }
        icons.clear();
    }

    // ---- projection (Web Mercator, 256 dp per tile) ----

    private double worldSize(float zoom) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    private static double worldX(double longitude, double size) {
        return (longitude + 180.0) / 360.0 * size;
    }

    private static double worldY(double latitude, double size) {
        double s = Math.sin(Math.toRadians(latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    private static LatLng fromWorld(double x, double y, double size) {
        double longitude = x / size * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, longitude);
    }

    PointF toScreen(LatLng point) {
        double size = worldSize(map.zoom);
        double cx = worldX(map.target.longitude, size);
        double cy = worldY(map.target.latitude, size);
        return new PointF((float) (worldX(point.longitude, size) - cx + getWidth() / 2.0),
                (float) (worldY(point.latitude, size) - cy + getHeight() / 2.0));
    }

    private double metresPerPixel(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS / worldSize(map.zoom);
    }

    /** The camera that shows the bounds inside the view less the padding. */
    CameraPosition fit(LatLngBounds bounds, int padding) {
        if (getWidth() == 0 || getHeight() == 0) {
            throw new IllegalStateException("the map has no size yet: bounds need a laid-out map");
        }
        double size = worldSize(0);
        double east = bounds.northeast.longitude;
        if (east < bounds.southwest.longitude) east += 360.0;
        double x1 = worldX(bounds.southwest.longitude, size);
        double x2 = worldX(east, size);
        double y1 = worldY(bounds.northeast.latitude, size);
        double y2 = worldY(bounds.southwest.latitude, size);
        double width = Math.max(1, getWidth() - 2 * padding);
        double height = Math.max(1, getHeight() - 2 * padding);
        float zoom = GoogleMap.MAX_ZOOM;
        if (x2 - x1 > 0 || y2 - y1 > 0) {
            double scale = Math.min(x2 - x1 > 0 ? width / (x2 - x1) : Double.MAX_VALUE,
                    y2 - y1 > 0 ? height / (y2 - y1) : Double.MAX_VALUE);
            zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.log(scale) / Math.log(2)));
        }
        return new CameraPosition(fromWorld((x1 + x2) / 2, (y1 + y2) / 2, size), zoom);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMap(canvas);
    }

    void drawMap(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE3));
        drawGrid(canvas);
        for (Circle circle : map.circles) {
            drawCircle(canvas, circle);
        }
        for (Polyline polyline : map.polylines) {
            drawPolyline(canvas, polyline);
        }
        for (Marker marker : map.markers) {
            drawMarker(canvas, marker);
        }
        drawMyLocation(canvas);
    }

    private void drawGrid(Canvas canvas) {
        double tile = 256.0 * density;
        double size = worldSize(map.zoom);
        double left = worldX(map.target.longitude, size) - getWidth() / 2.0;
        double top = worldY(map.target.latitude, size) - getHeight() / 2.0;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(0xD6, 0xD1, 0xC4));
        for (double x = -(((left % tile) + tile) % tile); x < getWidth(); x += tile) {
            canvas.drawLine((float) x, 0, (float) x, getHeight(), paint);
        }
        for (double y = -(((top % tile) + tile) % tile); y < getHeight(); y += tile) {
            canvas.drawLine(0, (float) y, getWidth(), (float) y, paint);
        }
    }

    private void drawCircle(Canvas canvas, Circle circle) {
        if (circle.getCenter() == null) return;
        PointF c = toScreen(circle.getCenter());
        float r = (float) (circle.getRadius() / metresPerPixel(circle.getCenter().latitude));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circle.getFillColor());
        canvas.drawCircle(c.x, c.y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The outline is always 2 dp wide; the circle's own stroke width, which the SDK draws
        // with, is not read here.
        paint.setStrokeWidth(2 * density);
        paint.setColor(circle.getStrokeColor());
        canvas.drawCircle(c.x, c.y, r, paint);
    }

    private void drawPolyline(Canvas canvas, Polyline polyline) {
        List<LatLng> points = polyline.getPoints();
        if (points.size() < 2) return;
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = toScreen(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(polyline.getWidth());
        paint.setColor(polyline.getColor());
        canvas.drawPath(path, paint);
    }

    /** The marker's icon rectangle on screen: the icon stands with its bottom centre on the point. */
    private RectF markerRect(Marker marker) {
        PointF p = toScreen(marker.getPosition());
        Drawable icon = icon(marker);
        float w = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 24 * density;
        float h = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 24 * density;
        return new RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
    }

    private Drawable icon(Marker marker) {
        if (marker.getIcon() == null) return null;
        int id = marker.getIcon().getResourceId();
        if (!icons.containsKey(id)) {
            icons.put(id, getContext().getDrawable(id));
        }
        return icons.get(id);
    }

    private void drawMarker(Canvas canvas, Marker marker) {
        if (marker.getPosition() == null) return;
        RectF r = markerRect(marker);
        Drawable icon = icon(marker);
        if (icon != null) {
            icon.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
            icon.draw(canvas);
        } else {
            // A marker without an icon is drawn as a plain red disc rather than the SDK's default
            // pin.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
            canvas.drawCircle(r.centerX(), r.top + r.width() / 2, r.width() / 2, paint);
        }
    }

    private RectF myLocationButton() {
        float size = 40 * density;
        float margin = 12 * density;
        return new RectF(getWidth() - margin - size, margin, getWidth() - margin, margin + size);
    }

    private boolean showsMyLocationButton() {
        return map.isMyLocationEnabled() && map.myLocation != null && map.getUiSettings().isMyLocationButtonEnabled();
    }

    private void drawMyLocation(Canvas canvas) {
        if (!map.isMyLocationEnabled() || map.myLocation == null) return;
        LatLng here = new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude());
        PointF p = toScreen(here);
        if (map.myLocation.hasAccuracy()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(0x30, 0x42, 0x85, 0xF4));
            canvas.drawCircle(p.x, p.y, (float) (map.myLocation.getAccuracy() / metresPerPixel(here.latitude)), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(p.x, p.y, 8 * density, paint);
        paint.setColor(Color.rgb(0x42, 0x85, 0xF4));
        canvas.drawCircle(p.x, p.y, 6 * density, paint);
        if (showsMyLocationButton()) {
            RectF b = myLocationButton();
            paint.setColor(Color.WHITE);
            canvas.drawRect(b, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(b.centerX(), b.centerY(), 6 * density, paint);
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only single-pointer drags and taps are handled: there is no pinch, double-tap or other
        // zoom gesture as on the SDK's map, so the zoom changes only through camera updates.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    double size = worldSize(map.zoom);
                    double x = worldX(map.target.longitude, size) - (event.getX() - lastX);
                    double y = worldY(map.target.latitude, size) - (event.getY() - lastY);
                    map.target = fromWorld(x, Math.max(0, Math.min(size, y)), size);
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.cameraMoved();
                } else {
                    tap(event.getX(), event.getY());
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.cameraMoved();
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void tap(float x, float y) {
        if (showsMyLocationButton() && myLocationButton().contains(x, y)) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()), map.zoom));
            return;
        }
        // The marker drawn last is on top, so it is hit first.
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (marker.getPosition() != null && markerRect(marker).contains(x, y)) {
                // When the listener does not consume the click, the camera only centres on the
                // marker, keeping the zoom; the SDK also opens the marker's info window if it has
                // one, which never happens here.
                if (!map.markerClicked(marker)) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.zoom));
                }
                return;
            }
        }
    }
}
