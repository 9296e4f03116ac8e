/*
 * Store record of text fields; StoreAdapter turns glat and glng into numbers for distance.
 */
package com.calvadex.map.network.bean

class StoreBean {
    var id = ""
    var name = ""
    var address = ""
    var images = ""
    var note = ""
    var phone = ""
    var addDate = ""
    var glat = ""//纬度
    var glng = ""//经度
}
