/*
 * Holds reminder details, such as distances, position and error codes, all as strings that start
 * empty.
 */
package com.calvadex.commonui.network.bean

//提醒json
class RemindJsonDataBean {

    var day = ""
    var power = ""
    var mileage = ""
    var distance = ""
    var remainingTime = ""
    var cyclingDistance = ""
    var cyclingTime = ""
    var lockName = ""
    var status = ""
    var type = ""
    var enclosureName = ""
    /**
     * Coordinates are text here, while RecommendBean holds them as Double.
     */
    var lat = ""
    var lng = ""
    var versionCode = ""
    var gear = ""
    var errorCode = ""
    var errorInfo = ""

}
