package com.soltavex.support.ble.core;

/**
 * @description 字节序列生成模型
 */
public interface BufferDeserializable {
    /**
     * Fills this model from a received byte sequence.
     */
    void setBuffer(byte[] buffer);

    /**
     * Models are only filled, never written back, so there is no buffer to read.
     */
    default byte[] getBuffer() {
        return null;
    }
}
