/*
 * Reports a device's connection status by its MAC address. It can also carry a data payload with a
 * flag.
 */
package com.calvadex.commonutils.event

data class DeviceEvent(var mac: String, // status: 1.disconnected 2.connecting 3.connected 4.no support device 5.error
        var status: Int) {
    companion object {
        /**
         * Codes run from 1 to 9; the first five match the list noted beside mac.
         */
        const val STATUS_DISCONNECTED = 1
        const val STATUS_CONNECTING: Int = 2
        const val STATUS_CONNECTED: Int = 3
        const val STATUS_DEVICE_NO_SUPPORT: Int = 4
        const val STATUS_ERROR: Int = 5
        const val STATUS_READY: Int = 6

        const val STATUS_DEVICE_NO_FOUND: Int = 7
        const val STATUS_BLUETOOTH_IS_NOT_TURNED_ON: Int = 8

        const val STATUS_DATA_SEND: Int = 9
    }

    var dataStatus: Boolean = false
    /**
     * This is lateinit, so reading it on an event built with the two-argument constructor throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data:ByteArray

    /**
     * Only mac and status are constructor properties, so equals and hashCode ignore data and
     * dataStatus.
     */
    constructor(mac: String, status: Int,data: ByteArray,dataStatus:Boolean) : this(mac, status) {
        this.data=data
        this.dataStatus=dataStatus
    }

}
