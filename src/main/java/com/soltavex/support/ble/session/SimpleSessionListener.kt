package com.soltavex.support.ble.session

import android.bluetooth.BluetoothDevice

/**
 * An [ISessionListener] that ignores every event; override only the ones needed.
 */
open class SimpleSessionListener : ISessionListener {
    override fun onConnecting() {}

    override fun onConnected() {}

    override fun onReady() {}

    override fun onDisconnected() {}

    override fun onDeviceNoFound() {}

    override fun onDeviceNoSupport() {}

    override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {}

    override fun onSendData(data: ByteArray, isSuccess: Boolean) {}
}
