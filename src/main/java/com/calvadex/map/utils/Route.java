package com.calvadex.map.utils;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The first route of a Directions API answer: its encoded polyline, its bounds, and the duration
 * (seconds) and distance (metres) summed over its legs.
 */
public class Route {
    private String status = "";
    private String points = "";
    private LatLng northeast;
    private LatLng southwest;
    private int duration;
    private int distance;

    /**
     * Reads {"status", "routes": [{"overview_polyline": {"points"}, "bounds": {"northeast",
     * "southwest"}, "legs": [{"duration": {"value"}, "distance": {"value"}}]}]}. Missing parts stay
     * empty, so such a route is not OK.
     */
    public static Route parser(JSONObject json) {
        Route route = new Route();
        route.status = json.optString("status");
        JSONArray routes = json.optJSONArray("routes");
        JSONObject first = routes != null ? routes.optJSONObject(0) : null;
        if (first == null) {
            return route;
        }
        JSONObject overview = first.optJSONObject("overview_polyline");
        if (overview != null) {
            route.points = overview.optString("points");
        }
        JSONObject bounds = first.optJSONObject("bounds");
        if (bounds != null) {
            route.northeast = latLng(bounds.optJSONObject("northeast"));
            route.southwest = latLng(bounds.optJSONObject("southwest"));
        }
        JSONArray legs = first.optJSONArray("legs");
        if (legs != null) {
            for (int i = 0; i < legs.length(); i++) {
                JSONObject leg = legs.optJSONObject(i);
                if (leg == null) continue;
                JSONObject legDuration = leg.optJSONObject("duration");
                JSONObject legDistance = leg.optJSONObject("distance");
                if (legDuration != null) route.duration += legDuration.optInt("value");
                if (legDistance != null) route.distance += legDistance.optInt("value");
            }
        }
        return route;
    }

    private static LatLng latLng(JSONObject json) {
        return json == null ? null : new LatLng(json.optDouble("lat"), json.optDouble("lng"));
    }

    /** True when the answer's status is "OK" and the route has a polyline. */
    public boolean isRouteOk() {
        return "OK".equals(status) && points != null && !points.isEmpty();
    }

    /** The decoded polyline, as a new list the caller may change. */
    public List<LatLng> getPointsLatLng() {
        return new ArrayList<>(PolyUtil.INSTANCE.decode(points));
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public LatLng getNortheast() {
        return northeast;
    }

    public void setNortheast(LatLng northeast) {
        this.northeast = northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public void setSouthwest(LatLng southwest) {
        this.southwest = southwest;
    }

    public int getDuration() {
        return duration;
    }

    public int getDistance() {
        return distance;
    }
}
