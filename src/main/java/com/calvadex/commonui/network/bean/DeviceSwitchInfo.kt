/*
 * Holds two integer switch fields, transportationMode and moveAlarm, and both start at zero.
 */
package com.calvadex.commonui.network.bean

class DeviceSwitchInfo {
    var transportationMode = 0
    var moveAlarm = 0
}
