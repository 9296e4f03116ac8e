/*
 * Plain mutable holder for the fields of one MQTT message, where every field is a String that
 * starts empty rather than null. Fields are set and read independently, and nothing in the class
 * links one field to another.
 */
package com.calvadex.commonutils.network.bean

class MQTTBean {
    var userId: String = ""
    var title: String = ""
    var content: String = ""
    var type: String = ""
    var status: String = ""
    var device: String = ""
    var lockStatus: String = ""
    var recordId: String = ""
    /**
     * Numeric readings such as kilometre and the durations below are kept as text, so any
     * arithmetic needs parsing first.
     */
    var kilometre: String = ""
    var duration: String = ""
    var totalDuration: String = ""
    var cyclingTime: String = ""
    var cyclingDistance: String = ""
    var unit: String = ""
    var timestamp: String = ""
    var achievementType: String = ""
    var name: String = ""
    var number: String = ""
    var userType: String = ""
    /**
     * Latitude and longitude are text too, and an unset pair reads as two empty strings, not null.
     */
    var lat: String = ""
    var lng: String = ""
    var mac: String = ""
    var imei: String = ""
    var versionCode: String = ""
    var scooterPower: String = ""
    var speed: String = ""
    var maxSpeed: String = ""
    var avgSpeed: String = ""
    var lightModel: String = ""
    var ridingMileage: String = ""//骑行里程
    var totalMileage: String = ""//总里程
    var remainMileage: String = ""//剩余里程
    var rideStatus: String = ""
    var eventType: String = ""
    var antiTheft: String = ""
    var gsm: String = ""
    var gpsNumber: String = ""
    var gear: String = ""
    /**
     * The code and its info are separate fields, and nothing here keeps them consistent.
     */
    var errorCode: String = ""
    var errorInfo: String = ""
    var calorie: String = ""//热量
    var gTime: String = ""
    var totalCalorie: String = ""
    var enclosureName: String = ""//围栏名称
    var uuid: String = ""
}
