/*
 * Pairs raw navigation bytes and a status with optional NavData values (mileage, distances, times,
 * direction and road names) and a nullable fromLocal flag that defaults to false.
 */
package com.calvadex.commonutils.network.bean

class ReportingNavData(var data: ByteArray, var status: Int, var navData: NavData? = null,var fromLocal: Boolean?= false) {

    class NavData {
        var curMile: Int = 0
        var nextDis: Int = 0
        var remainTime: Int = 0
        var totalMile: Int = 0
        var totalTime: Int = 0
        var nextDir: String = ""
        var curName: String = ""
        var nextName: String = ""
    }

}
