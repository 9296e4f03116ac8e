/*
 * Holds vehicles and devices in two lists that start empty and can't be swapped out.
 */
package com.calvadex.commonui.network.bean

import com.calvadex.commonutils.network.bean.DeviceBean

class MenuBean {
    val vehicleList = ArrayList<DeviceBean>()
    val deviceList = ArrayList<DeviceBean>()
}
