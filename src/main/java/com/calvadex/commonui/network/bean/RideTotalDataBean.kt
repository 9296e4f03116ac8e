/*
 * Holds three mutable string totals, each starting as an empty string.
 */
package com.calvadex.commonui.network.bean

class RideTotalDataBean {
    var totalDuration: String = ""
    var totalConsumption: String = ""
    var totalMileage: String = ""
}
