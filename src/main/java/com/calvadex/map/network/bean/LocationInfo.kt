/*
 * Read-only position plus address, with every parameter defaulted.
 */
package com.calvadex.map.network.bean

class LocationInfo(val lat: Double = 0.0, val lng: Double = 0.0, val address:String = "")
