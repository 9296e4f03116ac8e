/*
 * Filters Bluetooth LE scan results by device name on top of a PeriodScanCallback built with the
 * given timeout. Matching devices go to onDeviceFound, and a timeout is reported through
 * onDeviceNotFound.
 */
package com.calvadex.commonutils.utils.scan

import android.bluetooth.BluetoothDevice
import java.util.concurrent.atomic.AtomicBoolean

abstract class ScanCallback(val filterNames: Array<String>, private val timeout: Long) :
    PeriodScanCallback(timeout) {
    private val hasFound = AtomicBoolean(false)

    override fun onScanTimeout() {
        onDeviceNotFound()
    }

    override fun onScanCancel() {

    }
    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        if (device == null || device.address == null) {
            return
        }
        // Results without an address or a name are dropped first, so unnamed devices are never
        // reported, even with the empty filter.
        val name = device.name ?: return
        // An empty filter name accepts every named device
        if (filterNames.contains("")) {
            onDeviceFound(device, rssi)
            return
        }
        if (hasFound.get()) {
            return
        }
        // Matching is exact and case-sensitive against the full advertised name.
        if (filterNames.contains(name)) {
            onDeviceFound(device, rssi)
        }
    }

    abstract fun onDeviceFound(device: BluetoothDevice, rssi: Int)

    abstract fun onDeviceNotFound()

}
