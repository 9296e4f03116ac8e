/*
 * Bridges the physical Bluetooth connection and the logical layer. A link is opened and closed,
 * connects to a BluetoothDevice, sends packs down, and has listeners for errors and received
 * packs.
 */
package com.soltavex.support.ble.core

import android.bluetooth.BluetoothDevice

/**
 * @description 连接物理与逻辑
 */
interface ILink {
    fun open()

    fun close()

    fun isOpen(): Boolean

    /**逻辑写入 [pack] 到物理层*/
    fun sendTo(pack: IPack)


    /**处理连接错误*/
    interface OnErrorListener {
        fun onError(e: Throwable)
    }

    /**逻辑接收从物理层 [pack]转发过来的包*/
    interface OnReceivedListener {
        fun onReceived(pack: IPack)
    }

    fun connectDevice(device: BluetoothDevice)
}
