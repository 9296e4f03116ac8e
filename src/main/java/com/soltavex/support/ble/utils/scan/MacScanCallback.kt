package com.soltavex.support.ble.utils.scan

import android.bluetooth.BluetoothDevice

/**
 * Looks for one device by its MAC address. [onDeviceFound] is called once when it shows up;
 * [onDeviceNotFound] when [timeout] milliseconds pass without it.
 */
abstract class MacScanCallback(mac: String, val timeout: Long) {

    val mac: String = mac.uppercase()

    abstract fun onDeviceFound(device: BluetoothDevice)

    abstract fun onDeviceNotFound()
}
