/*
 * Pairs an optional DeviceBean with an arbitrary nullable payload object.
 */
package com.calvadex.commonui.network.bean

import com.calvadex.commonutils.network.bean.DeviceBean

class DeviceStatusBean(
    var deviceBean: DeviceBean?,
    val `object`: Any?
)
