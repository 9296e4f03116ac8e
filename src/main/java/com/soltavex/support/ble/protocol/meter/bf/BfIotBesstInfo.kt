/*
 * Parses a fixed-layout byte buffer of at least 224 bytes into ten ASCII text fields, read in
 * sequence through BufferConverter2. It can also join those fields into one labelled string.
 */
package com.soltavex.support.ble.protocol.meter.bf

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2

/**
 * IotBesst信息
 *
 */
class BfIotBesstInfo : BufferDeserializable {

    /**
     * Replaced by the input only after the length check passes, so it stays empty when every
     * buffer given was too short.
     */
    var data: ByteArray = byteArrayOf()

    var hardVersion: String = ""
    var softVersion: String = ""
    var model: String = ""
    var sn: String = ""
    var customerNo: String = ""
    var manufacturer: String = ""
    var model4g: String = ""
    var modelGps: String = ""
    var bleModel: String = ""
    var voiceModel: String = ""

    override fun setBuffer(buffer: ByteArray) {
        // The reads below consume exactly 224 bytes: 24+24+24+40, then six 16-byte fields plus a
        // 16-byte skip. Shorter input leaves all fields unchanged.
        if (buffer.size < 224) {
            return
        }

        data = buffer

        val converter = BufferConverter2(buffer)

        // Each read follows the previous one in order, so this sequence fixes every field's
        // offset; for example, sn starts at byte 72.
        hardVersion = converter.getAsciiString(24)
        softVersion = converter.getAsciiString(24)
        model = converter.getAsciiString(24)
        sn = converter.getAsciiString(40)

        customerNo = converter.getAsciiString(16)
        manufacturer = converter.getAsciiString(16)
        // 跳过16字节
        converter.offset(16)

        // Starts at byte 160, right after the skipped bytes 144 to 159.
        model4g = converter.getAsciiString(16)
        modelGps = converter.getAsciiString(16)

        bleModel = converter.getAsciiString(16)
        voiceModel = converter.getAsciiString(16)
    }

    fun toStringCn(): String {
        return ("IotBesst信息表（硬件版本号=" + hardVersion
                + ",软件版本号=" + softVersion + ",型号=" + model
                + ",SN=" + sn + ",客户号=" + customerNo
                + ",制造商=" + manufacturer + ",4G模组型号=" + model4g
                + ",GPS模组型号=" + modelGps + ",IOT内部BLE型号=" + bleModel
                + ",IOT内部语音型号=" + voiceModel + ")")
    }
}
