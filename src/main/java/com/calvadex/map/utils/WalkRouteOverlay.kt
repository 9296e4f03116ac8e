package com.calvadex.map.utils

import android.graphics.Color
import com.calvadex.map.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

/**
 * Draws a planned route on the map: its line with a start and an end marker. setRoute only keeps
 * the route; addToMap draws it, removeFromMap takes it off again, and zoomToSpan moves the camera
 * so the whole route is in view. With a null map nothing is drawn.
 */
class WalkRouteOverlay(private val map: GoogleMap?) {
    companion object {
        private const val ROUTE_WIDTH = 10f
        private val ROUTE_COLOR = Color.rgb(0x1E, 0x88, 0xE5)
        private const val SPAN_PADDING = 100
    }

    private var route: Route? = null
    private var points: List<LatLng> = emptyList()
    private var polyline: Polyline? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null

    fun setRoute(route: Route) {
        this.route = route
        points = route.getPointsLatLng()
    }

    fun addToMap() {
        val m = map ?: return
        if (points.isEmpty()) return
        polyline = m.addPolyline(PolylineOptions().addAll(points).width(ROUTE_WIDTH).color(ROUTE_COLOR))
        startMarker = m.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start))
                .position(points[0])
        )
        endMarker = m.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end))
                .position(points[points.size - 1])
        )
    }

    fun removeFromMap() {
        polyline?.remove()
        polyline = null
        startMarker?.remove()
        startMarker = null
        endMarker?.remove()
        endMarker = null
    }

    /**
     * Frames the route's points and its north-east and south-west corners.
     */
    fun zoomToSpan() {
        val m = map ?: return
        val builder = LatLngBounds.Builder()
        var any = false
        for (point in points) {
            builder.include(point)
            any = true
        }
        route?.northeast?.let { builder.include(it); any = true }
        route?.southwest?.let { builder.include(it); any = true }
        if (!any) return
        m.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), SPAN_PADDING))
    }
}
