/*
 * Mutable holder of an optional BluetoothDevice, an optional DeviceBean and an rssi integer that
 * defaults to zero.
 */
package com.calvadex.commonui.network.bean

import android.bluetooth.BluetoothDevice
import com.calvadex.commonutils.network.bean.DeviceBean

class ScanBean(var device: BluetoothDevice? = null, var rssi: Int = 0, var deviceBean: DeviceBean? = null) {
}
