/*
 * A reminder that keeps its raw jsonData text beside an optional parsed jsonDataBean.
 */
package com.calvadex.commonui.network.bean

class RemindBean {

    var id = ""
    var type = ""
    var addDate = ""
    var lockId = ""
    var jsonData = ""
    var note = ""

    var jsonDataBean: RemindJsonDataBean? = null

    var isEdit = false
}
