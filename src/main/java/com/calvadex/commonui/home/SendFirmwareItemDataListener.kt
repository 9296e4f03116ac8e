package com.calvadex.commonui.home

/**
 * Callback through which a firmware item passes its table, address and raw bytes onward.
 */
interface SendFirmwareItemDataListener {
    /***
     * 发送数据值
     * @param dataTable 数据表
     * @param dataAddress 数据地址
     */
    fun sendData(dataTable: Int, dataAddress: Int, data: ByteArray)
}
