/*
 * Maintenance record linked to a store and a lock, where every field is text that starts empty.
 */
package com.calvadex.commonui.network.bean

//保养表
class MaintenanceBean {
    var id = ""
    var storeId = ""
    var storeName = ""
    var lockId = ""
    var name = ""
    var images = ""
    var addDate = ""
    var uid = ""
    var nextTime = ""
    var type = ""
    var maintainDay = ""
}
