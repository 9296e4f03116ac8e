package com.soltavex.support.ble.core

/**
 * @description 字节序列生成模型
 */
interface BufferDeserializable {
    /**
     * Fills this model from a received byte sequence.
     */
    fun setBuffer(buffer: ByteArray)
}
