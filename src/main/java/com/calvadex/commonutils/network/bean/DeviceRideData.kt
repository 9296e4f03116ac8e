/*
 * Holds one snapshot of ride readings in mutable fields and has no behaviour. Almost every
 * measurement is kept as text; only gear, light status and sport mode are typed values.
 */
package com.calvadex.commonutils.network.bean

import java.util.ArrayList

/**
 * deviceBean may be null, so callers must check it before use. menuKey holds the same list object
 * the caller passes in.
 */
class DeviceRideData(
    var time: String,
    var time_h: String,
    var time_m: String,
    var power: String,
    var speed: String,
    var totalDistance: String,
    var gear: Int,
    var lightStatus: Boolean,
    var sportModel: Int,
    var deviceBean: DeviceBean?,
    var emainingMileage: String,//剩余里程
    var totalMileage: String,//总里程
    var averageSpeed: String,//平均速度
    var maxSpeed: String,//最大速度
    var calories: String,//消耗卡路里
    var duration: String,//骑行时间
    var rideStatus: String,//是否处于骑行状态
    var menuKey: ArrayList<String>,//显示在左上角的骑行数据
    var mapRideDistance: String,//骑行距离米数
    var mapMaxSpeed: String,//最大速度米数（地图）
    var mapAverageSpeed: String,//平均速度米数（地图）
    var mapCalories: String,//消耗卡路里（地图）

    )
