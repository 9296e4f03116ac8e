package com.soltavex.support.ble.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Growable writer, most significant byte first. Every put returns the builder for chaining.
 */
public class BufferBuilder {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** The byte at position i of an n-byte value, counted from the first byte sent. */
    protected int shift(int i, int n) {
        return (n - 1 - i) * 8;
    }

    protected BufferBuilder putValue(long value, int n) {
        for (int i = 0; i < n; i++) {
            out.write((int) (value >> shift(i, n)));
        }
        return this;
    }

    public BufferBuilder putU8(int value) {
        return putValue(value, 1);
    }

    public BufferBuilder putS8(int value) {
        return putValue(value, 1);
    }

    public BufferBuilder putU16(int value) {
        return putValue(value, 2);
    }

    public BufferBuilder putU32(long value) {
        return putValue(value, 4);
    }

    public BufferBuilder putU32(int value) {
        return putValue(value & 0xFFFFFFFFL, 4);
    }

    public BufferBuilder putS32(int value) {
        return putValue(value, 4);
    }

    public BufferBuilder putBytes(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public BufferBuilder putString(String value) {
        return putBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] buffer() {
        return out.toByteArray();
    }
}
