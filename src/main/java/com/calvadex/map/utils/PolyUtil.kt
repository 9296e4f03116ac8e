package com.calvadex.map.utils

import com.google.android.gms.maps.model.LatLng

/**
 * Encoded polylines (the Google polyline format: each coordinate as the difference to the one
 * before, in 1e-5 degrees, in 5-bit chunks offset by 63) and distances on the earth's sphere.
 */
object PolyUtil {
    private const val EARTH_RADIUS = 6371009.0

    /**
     * Throws IllegalArgumentException when the string ends in the middle of a value.
     */
    fun decode(encoded: String): MutableList<LatLng> {
        val path = ArrayList<LatLng>()
        var index = 0
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            val dLat = decodeValue(encoded, index)
            index = dLat.second
            val dLng = decodeValue(encoded, index)
            index = dLng.second
            lat += dLat.first
            lng += dLng.first
            path.add(LatLng(lat / 1e5, lng / 1e5))
        }
        return path
    }

    /** Reads one value from index on; returns it and the index after it. */
    private fun decodeValue(encoded: String, start: Int): Pair<Int, Int> {
        var index = start
        var result = 0
        var shift = 0
        var chunk: Int
        do {
            if (index >= encoded.length) {
                throw IllegalArgumentException("encoded polyline ends inside a value")
            }
            chunk = encoded[index++].code - 63
            result = result or ((chunk and 0x1f) shl shift)
            shift += 5
        } while (chunk >= 0x20)
        val value = if (result and 1 != 0) (result shr 1).inv() else result shr 1
        return Pair(value, index)
    }

    fun encode(path: List<LatLng>): String {
        val result = StringBuilder()
        var lastLat = 0L
        var lastLng = 0L
        for (point in path) {
            val lat = Math.round(point.latitude * 1e5)
            val lng = Math.round(point.longitude * 1e5)
            encodeValue(lat - lastLat, result)
            encodeValue(lng - lastLng, result)
            lastLat = lat
            lastLng = lng
        }
        return result.toString()
    }

    private fun encodeValue(value: Long, result: StringBuilder) {
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        while (v >= 0x20) {
            result.append(((0x20L or (v and 0x1f)) + 63).toInt().toChar())
            v = v shr 5
        }
        result.append((v + 63).toInt().toChar())
    }

    /**
     * The great-circle distance in metres (haversine on a sphere of the earth's mean radius).
     */
    fun computeDistanceBetween(from: LatLng, to: LatLng): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)))
    }
}
