package com.soltavex.support.ble.protocol

import android.util.Log
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.link.LinkGlobalSetting

/**
 * A frame of one device family: [getBuffer] encodes [cmd], [key] and [payload] into the bytes
 * sent, [setBuffer] decodes received bytes into them.
 */
abstract class Pack : IPack {
    var payload: ByteArray = ByteArray(0)
    var cmd: Int = 0
    var key: Int = 0

    abstract override fun getBuffer(): ByteArray

    abstract override fun setBuffer(buffer: ByteArray)

    fun debug(message: String) {
        if (LinkGlobalSetting.DEBUG) {
            Log.d(javaClass.simpleName, message)
        }
    }
}
