package com.calvadex.commonutils.network.bean

import java.io.Serializable

/**
 * Serializable, so every field type must stay serializable; counts, times and speeds are kept as
 * strings, empty until set.
 */
class RidingHistoryBean : Serializable {
    var id="" //骑行记录Id
    var startDate="" //骑行开始时间
    var endDate="" //骑行结束时间
    var imei=""
    var kilometre="" //里程
    var calorie="" //卡路里
    var duration="" //骑行时长
    var jsonData="" //骑行轨迹json
    /**
     * Coordinates default to null, unlike the empty-string fields, so readers must handle a
     * missing position.
     */
    var startLat:String?=null //开始纬度
    var startLng:String?=null //开始经度
    var endLat:String?=null //结束纬度
    var endLng:String?=null //结束经度
    var isCheck=false
    var isEdit=false
    var cnStartLat:String?=null //火星坐标开始纬度
    var cnStartLng:String?=null //火星坐标开始经度
    var cnEndLat:String?=null //火星坐标结束纬度
    var cnEndLng:String?=null //火星坐标结束经度
    var startAddress="" //开始地址
    var endAddress="" //结束地址
    var maxSpeed="" //最大速度
    var avgSpeed="" //平均速度
}
