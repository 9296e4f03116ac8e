/*
 * Parses a controller personalization table out of a raw frame. setBuffer keeps the whole frame,
 * reads a one-byte protocol version at offset 64, then reads four fixed-size blocks of per-gear
 * settings in order. toStringCn prints them as a labelled Chinese summary with hex dumps.
 */
package com.soltavex.support.ble.protocol.meter.bf

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

class BfPersonalizedInfo : BufferDeserializable {
    //控制器协议版本 0x00 八方自研 0x01 外厂
    var controllerProtocolVersion = 0
    var data = byteArrayOf()
    //电机启动角度，共十档启动角度，每档启动角度为 2 byte。
    var motorStartingAngle = byteArrayOf()
    //加速特性设置，共 10 档，每档 1byte 加速时间
    var accelerationSettings = byteArrayOf()
    //档位限速，共十档限速值设置
    var gearSpeedLimit = byteArrayOf()
    //档位限流，共 10 档限速值设置
    var gearCurrentLimit = byteArrayOf()

    //原始报文，64-114
    override fun setBuffer(buffer: ByteArray) {
        // The last byte read is at 64 + 1 + 20 + 10 + 10 + 10 = 115, so shorter frames return
        // early and every field keeps its previous value.
        if (buffer.size < 115)
            return
        // The whole frame is kept, not just bytes 64-114.
        data = buffer
        val converter = BufferConverter2(buffer)
        converter.offset(64)
        controllerProtocolVersion = converter.u8
        motorStartingAngle = converter.getBytes(20)
        accelerationSettings = converter.getBytes(10)
        gearSpeedLimit = converter.getBytes(10)
        gearCurrentLimit = converter.getBytes(10)
    }

    fun toStringCn(): String {
        return "控制器个性化配置表(自研)（控制器协议版本 0x00 八方自研 0x01 外厂 =" + controllerProtocolVersion +
                ",电机特性设置，启动角度 0-360°，共10档=" + HexString.valueOf(motorStartingAngle) +
                ",加速特性设置,单位：1-8秒，共10档=" + HexString.valueOf(accelerationSettings) +
                ",档位限速，共 10 档限速值设置=" + HexString.valueOf(gearSpeedLimit) +
                ",档位限流，共 10 档限速值设置=" + HexString.valueOf(gearCurrentLimit) +
                ")"
    }
}
