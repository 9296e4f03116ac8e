package com.soltavex.support.ble.utils;

/**
 * The meter (55 AA) variant of BufferConverter: multi-byte values travel least significant
 * byte first.
 */
public class BufferConverter2 extends BufferConverter {

    public BufferConverter2(byte[] buffer) {
        super(buffer);
    }

    public BufferConverter2(int size) {
        super(size);
    }

    @Override
    protected int shift(int i, int n) {
        return i * 8;
    }
}
