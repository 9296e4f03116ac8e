package com.soltavex.support.ble.core

/**
 * @description 数据包
 */
interface IPack {
    /**
     * Raw bytes of one frame, as returned by IPackResolver.
     */
    var buffer: ByteArray
}
