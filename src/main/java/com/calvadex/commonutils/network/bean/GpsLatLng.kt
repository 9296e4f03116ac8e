/*
 * A mutable latitude and longitude pair in degrees, compared by value.
 */
package com.calvadex.commonutils.network.bean

data class GpsLatLng(
    var latitude: Double,
    var longitude: Double,
)
