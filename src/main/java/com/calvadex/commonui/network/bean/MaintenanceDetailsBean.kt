/*
 * One maintenance detail entry linked by repairId, with all fields starting as empty strings.
 */
package com.calvadex.commonui.network.bean

//保养详情表
class MaintenanceDetailsBean {
    var id = ""
    var repairId = ""
    var type = ""
    var name = ""
    var note = ""
    var addDate = ""
}
