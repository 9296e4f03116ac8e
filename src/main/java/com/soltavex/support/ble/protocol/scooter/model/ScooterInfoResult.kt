/*
 * Decodes an eight-byte status payload. Two one-byte fields (power, speed mode) come first, then
 * three two-byte fields (speed, single-ride mileage, remaining mileage), read in that order. A
 * buffer of any other length is ignored and the previous values stay.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterInfoResult : BufferDeserializable {

    //电量
    var power = 0

    //速度模式
    var speedMode = 0

    //当前速度
    var speed = 0

    //单次骑行里程
    var singleRidingMileage = 0

    //剩余里程
    var remainingMileage = 0

    override fun setBuffer(buffer: ByteArray) {
        // 1 + 1 + 2 + 2 + 2 = 8 bytes, matching the reads below.
        if (buffer.size != 8) return

        val bufferConverter = BufferConverter(buffer)
        power = bufferConverter.getU8()
        speedMode = bufferConverter.getU8()
        speed = bufferConverter.getU16()
        singleRidingMileage = bufferConverter.getU16()
        remainingMileage = bufferConverter.getU16()
    }


    override fun toString(): String {
        return "ScooterInfoResult(power=$power, speedMode=$speedMode, speed=$speed, singleRidingMileage=$singleRidingMileage, remainingMileage=$remainingMileage)"
    }


}
