package com.soltavex.support.ble.core

/**
 * RESULT is the type that onResult builds from the received bytes.
 */
interface ICommand<RESULT> {

    /**命令码*/
    var cmd: Int

    /**需要发送的字节序列*/
    var data: ByteArray

    /**返回的命令码*/
    var responseCmd: Int

    /**是否不需要接口发送成功的状态*/
    var isNoResponse: Boolean

    /**接收到的字节序列 转化为 对象*/
    fun onResult(buffer: ByteArray): RESULT
}
