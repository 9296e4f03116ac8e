/*
 * Splits scan results into bindable and unknown lists, with a status that starts at zero.
 */
package com.calvadex.commonui.network.bean

class NearbyDeviceBean {
    var status = 0
    val bindableList = ArrayList<ScanBean>()
    val unknownList = ArrayList<ScanBean>()
}
