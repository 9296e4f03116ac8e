/*
 * Holds one GPS point: coordinates default to 0.0 and the time text to empty.
 */
package com.calvadex.map.network.bean

/**
 * 设备GPS数据
 */
class DeviceGpsBean {
    var glat: Double = 0.0 //纬度
    var glng: Double = 0.0 //经度
    var gtime:String = ""
}
