/*
 * Callback receiving a LocationInfo, as MapUtils.getLocationInfo delivers once an address is
 * known.
 */
package com.calvadex.map.utils

import com.calvadex.map.network.bean.LocationInfo

interface LocationInfoListener {
    fun resultInfo(info: LocationInfo)
}
