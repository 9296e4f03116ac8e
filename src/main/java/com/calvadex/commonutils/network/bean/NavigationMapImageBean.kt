/*
 * Holds the request parameters for a navigation map image: the completed and unfinished route
 * points, the centre location, the size as "width*height", compression, flip, zoom and style.
 * Every field except the completed points has a default.
 */
package com.calvadex.commonutils.network.bean

data class NavigationMapImageBean(
    var completeMapPoint: List<GpsLatLng>,// 已经完成的路径坐标点
    var imageIndex:Int = 0, //图片数据，每次从0开始
    var unfinishedMapPoint: List<GpsLatLng> = mutableListOf(),// 未完成的路径坐标点
    var location: String = "",// 中间位置

    /**
     * 返回图片的大小。格式为“宽度*高度”。
     */
    val size: String = "200*240",
    /**
     *  是否压缩。
     */
    val isCompress: Boolean = true,

    /**
     * 是否翻转（上下反转）图片。
     */
    val isFlip: Boolean = true,

    val zoom: Int = 16, //  地图缩放大小
    var styleId: String = "dark-v8" //地图Style

)
