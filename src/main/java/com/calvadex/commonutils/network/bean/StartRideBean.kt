/*
 * Holds a ride's starting latitude and longitude, both kept as strings.
 */
package com.calvadex.commonutils.network.bean

class StartRideBean(var startLat:String,var startLng:String) {
}
