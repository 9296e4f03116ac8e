/*
 * Mutable holder of a total string and two string lists, all starting empty.
 */
package com.calvadex.commonui.network.bean

class RideStatisticsBean {
    var total: String = ""

    var list: ArrayList<String> = ArrayList()

    var title: ArrayList<String> = ArrayList()
}
