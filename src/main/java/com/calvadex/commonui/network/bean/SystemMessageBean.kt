/*
 * Groups a list of child name-value entries under a selection flag and a name string.
 */
package com.calvadex.commonui.network.bean

class SystemMessageBean {

    var isSelected: Boolean = false
    var firmwareName: String = ""

    var childData: ArrayList<SystemMessageChildBean> = ArrayList()
}
