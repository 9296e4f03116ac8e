/*
 * Parses a sensor information table from the start of a raw frame. setBuffer reads six fixed-width
 * ASCII text fields one after another, skips 16 bytes, then reads two unsigned 16-bit values.
 * toStringCn prints the results with their units.
 */
package com.soltavex.support.ble.protocol.meter.bf

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2

class BfSensorInfo : BufferDeserializable {
    //硬件版本号
    var hardVersion: String = ""
    //软件版本号
    var softVersion: String = ""
    //型号
    var model: String = ""
    //SN
    var sn: String = ""
    //客户号
    var customerNo: String = ""
    //制造商
    var manufacturer: String = ""
    //电压信号
    var voltageSignal = 0
    //踏频
    var cadence = 0
    var data: ByteArray = byteArrayOf()

    //原始报文，0-163
    override fun setBuffer(buffer: ByteArray) {
        // The text fields take 24+24+24+40+16+16 = 144 bytes and the skip adds 16, so the two u16
        // values sit at 160-163. Shorter frames leave all fields unchanged.
        if (buffer.size < 164)
            return
        data = buffer
        val converter = BufferConverter2(buffer)
        hardVersion = converter.getAsciiString(24)
        softVersion = converter.getAsciiString(24)
        model = converter.getAsciiString(24)
        sn = converter.getAsciiString(40)
        customerNo = converter.getAsciiString(16)
        manufacturer = converter.getAsciiString(16)
        converter.offset(16)
        voltageSignal = converter.u16
        cadence = converter.u16
    }

    fun toStringCn(): String {
        return "传感器信息表（硬件版本号=${hardVersion},软件版本号=${softVersion}," +
                "型号=${model},SN=${sn},客户号=${customerNo},制造商=${manufacturer},电压信号，单位mV=${voltageSignal},踏频，单位RPM=${cadence})"
    }
}
