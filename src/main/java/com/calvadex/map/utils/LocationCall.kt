package com.calvadex.map.utils

/**
 * One fix delivered by LocationClient: position in degrees, accuracy in metres, the provider that
 * gave it, and the address the geocoder found for it (empty when none was found).
 */
class LocationCall {
    var lat: Double = 0.0
    var lon: Double = 0.0
    var accuracy: Float = 0f
    var provider: String? = null
    var myAddress: String = ""
}
