/*
 * An event pairing a type code, DEVICE_LIST, with an untyped payload.
 */
package com.calvadex.commonutils.event

class DeviceListEvent(val type: Int, val `object`: Any?) {
    companion object {
        const val DEVICE_LIST: Int = 0x00
    }
}
