/*
 * Runnable singleton that starts ride location updates through RideLocationUtils, then sets the
 * auxiliary-location flag to true.
 */
package com.calvadex.commonui.home

import com.calvadex.commonutils.utils.AuxiliaryLocationUtils
import com.calvadex.map.utils.RideLocationUtils

object AlarmStartLocationTask : Runnable {
    override fun run() {
        RideLocationUtils.startLocation()
        AuxiliaryLocationUtils.isAuxiliaryLocation = true
    }
}
