package com.soltavex.support.ble.core;

/**
 * @description 数据包
 */
public interface IPack {
    /**
     * Raw bytes of one frame, as returned by IPackResolver.
     */
    byte[] getBuffer();

    void setBuffer(byte[] buffer);

    /**
     * Marks a command whose result is the pack's own payload.
     */
    interface Payload {
    }
}
