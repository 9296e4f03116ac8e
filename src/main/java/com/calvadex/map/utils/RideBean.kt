/*
 * Mutable holder for a ride's mac, distances, start time, speed, path points and path string.
 */
package com.calvadex.map.utils

import com.google.android.gms.maps.model.LatLng
import java.util.ArrayList

class RideBean {
    var mac = ""
    var totalDistance: Double = 0.0
    var distance: Double = 0.0
    var startTime: Long = 0L
    var speed: Double = 0.0
    var ridePath: ArrayList<LatLng> = arrayListOf()
    var pathStr: String = ""
}
