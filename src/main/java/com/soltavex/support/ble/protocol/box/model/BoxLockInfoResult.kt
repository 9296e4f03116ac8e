/*
 * Parses the lock info reply into voltage, a low unlock flag, main and minor version numbers and
 * an edit count, and logs the raw bytes in hex.
 */
package com.soltavex.support.ble.protocol.box.model

import android.util.Log
import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.HexString

class BoxLockInfoResult : BufferDeserializable {

    // 电池电压
    var voltage = 0

    // 是否低电量开门
    var isLowUnlock = false

    // 主版本号
    var mainVersion = 0

    // 次版本号
    var minorVersion = 0

    // 编辑次数
    var numberOfEdits = 0

    override fun setBuffer(buffer: ByteArray) {

        // Any length other than 7 returns early and leaves every field at its default of zero or
        // false.
        if (buffer.size != 7) {
            return
        }

        val deserialize = BufferConverter(buffer)

        Log.d("=====", "柜锁: ${HexString.valueOf(buffer)}")

        // The size check of 7 matches two voltage bytes, one byte passed over by offset(1) and
        // four one-byte fields.
        voltage = deserialize.getU16()
        deserialize.offset(1)
        // Only a byte value of exactly 1 gives true; 0 and any other value give false.
        isLowUnlock = deserialize.getU8() == 1
        mainVersion = deserialize.getU8()
        minorVersion = deserialize.getU8()
        numberOfEdits = deserialize.getU8()
    }

    override fun toString(): String {
        return "BoxLockInfoResult(" +
            "voltage=$voltage, " +
            "isLowUnlock=$isLowUnlock, " +
            "mainVersion=$mainVersion, " +
            "minorVersion=$minorVersion, " +
            "numberOfEdits=$numberOfEdits" +
            ")"
    }
}
