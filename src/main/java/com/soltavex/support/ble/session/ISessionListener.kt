package com.soltavex.support.ble.session

import android.bluetooth.BluetoothDevice

/**
 * Connection and handshake events of a session, in the order they usually come: connecting,
 * connected, ready (handshake done), then disconnected.
 */
interface ISessionListener {
    fun onConnecting()

    fun onConnected()

    fun onReady()

    fun onDisconnected()

    fun onDeviceNoFound()

    fun onDeviceNoSupport()

    fun onError(device: BluetoothDevice, message: String, errorCode: Int)

    /** Reports each pack once all of its bytes were written, or a write failed. */
    fun onSendData(data: ByteArray, isSuccess: Boolean)
}
