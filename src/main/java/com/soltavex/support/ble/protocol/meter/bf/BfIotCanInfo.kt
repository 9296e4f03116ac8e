/*
 * Parses a fixed-layout IOT-CAN settings block from a byte buffer into mode, interval and filter
 * fields, and renders them as a Chinese summary. setBuffer must run first; until then every field
 * holds its default of zero or empty, which toStringCn shows as off and blank.
 */
package com.soltavex.support.ble.protocol.meter.bf

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

class BfIotCanInfo : BufferDeserializable {
    /**
     * 蓝牙模式: 0：关闭;1：全数据清单上报;2：使用过滤器上报
     */
    var bleModel: Int = 0

    /**
     * 网络模式: 0：关闭,1：全数据上报(不支持),2：使用过滤器上报
     */
    var networkModel: Int = 0

    /**
     *  自定义报文 (16bytes)，以十六进制字符串保存
     */
    var customizeData: String = ""

    /**
     *  蓝牙上报模式
     *      1: 合并相同 ID 数据
     *      其他: 不合并
     */
    var bleReportModel: Int = 0

    /**
     *  蓝牙模式上报间隔
     */
    var bleReportInterval: Long = 0

    /**
     *  网络模式上报间隔
     */
    var networkReportInterval: Long = 0

    /**
     * Holds the whole buffer last accepted by setBuffer, including any bytes past those parsed;
     * empty until then.
     */
    var data: ByteArray = ByteArray(0)

    /**
     * CAN 过滤器 (各 4bytes)，以十六进制字符串保存
     */
    var canFilter1: String = ""
    var canFilter2: String = ""
    var canFilter3: String = ""
    var canFilter4: String = ""
    var canFilter5: String = ""
    var canFilter6: String = ""
    var canFilter7: String = ""
    var canFilter8: String = ""
    var canFilter9: String = ""
    var canFilter10: String = ""

    override fun setBuffer(buffer: ByteArray) {
        // A buffer shorter than 97 bytes is ignored entirely, so every field keeps its earlier
        // value. The reads below take 2 + 16 + 1 + 4 + 4 + 40 = 67 bytes, and with the 30 passed
        // over by offset that totals 97.
        if (buffer.size <97) {
            return
        }
        // The caller's array is kept by reference, so later changes to it show up in data.
        data = buffer

        // The reads take no positions, so their order decides which bytes land in which field.
        val r = BufferConverter2(buffer)
        this.bleModel = r.getU8()
        this.networkModel = r.getU8()
        this.customizeData = HexString.valueOf(r.getBytes(16))
        r.offset(30)
        this.bleReportModel = r.getU8()
        this.bleReportInterval = r.getU32()
        this.networkReportInterval = r.getU32()
        // Ten consecutive 4-byte filters fill the last 40 bytes of the 97.
        this.canFilter1 = HexString.valueOf(r.getBytes(4))
        this.canFilter2 = HexString.valueOf(r.getBytes(4))
        this.canFilter3 = HexString.valueOf(r.getBytes(4))
        this.canFilter4 = HexString.valueOf(r.getBytes(4))
        this.canFilter5 = HexString.valueOf(r.getBytes(4))
        this.canFilter6 = HexString.valueOf(r.getBytes(4))
        this.canFilter7 = HexString.valueOf(r.getBytes(4))
        this.canFilter8 = HexString.valueOf(r.getBytes(4))
        this.canFilter9 = HexString.valueOf(r.getBytes(4))
        this.canFilter10= HexString.valueOf(r.getBytes(4))
    }

    /**
     * Mode codes other than 1 and 2 print as off, and any report mode other than 1 prints as not
     * merged, so unknown values never appear raw.
     */
    fun toStringCn(): String {
        return "IOT-CAN功能表（" +
                "蓝牙模式=${when (bleModel) {
                    1 -> "全数据清单上报"
                    2 -> "使用过滤器上报"
                    else -> "关闭"
                }},网络模式=${when (networkModel) {
                    1 -> "全数据上报(不支持)"
                    2 -> "使用过滤器上报"
                    else -> "关闭"
                }},自定义报文发送=$customizeData," +
                "蓝牙上报模式，合并相同ID数据=${if (bleReportModel == 1) "合并" else "不合并"}" +
                ",蓝牙模式上报间隔=${bleReportInterval},网络模式上报间隔=$networkReportInterval," +
                "CAN过滤器1=$canFilter1,CAN过滤器2=$canFilter2,CAN过滤器3=$canFilter3,CAN过滤器4=$canFilter4," +
                "CAN过滤器5=$canFilter5,CAN过滤器6=$canFilter6,CAN过滤器7=$canFilter7,CAN过滤器8=$canFilter8," +
                "CAN过滤器9=$canFilter9,CAN过滤器10=$canFilter10" +
                ")"
    }
}
