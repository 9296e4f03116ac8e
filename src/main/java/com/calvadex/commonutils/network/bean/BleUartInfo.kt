/*
 * Holds one UART message as a command id with info and value text, and toString prints all three
 * on one line.
 */
package com.calvadex.commonutils.network.bean

class BleUartInfo {
    var cmdId = 0
    var strInfo = ""
    var strValue = ""


    override fun toString(): String {
        return "新仪表Uart信息 = {cmdId = " + cmdId +
                "，strInfo = " + strInfo +
                "，strValue = " + strValue +
                "}"
    }
}
