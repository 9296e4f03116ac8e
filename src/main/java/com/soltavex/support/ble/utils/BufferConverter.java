package com.soltavex.support.ble.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Sequential reader and writer over a fixed byte array, most significant byte first.
 * Every get and put moves the cursor past the bytes it used.
 */
public class BufferConverter {

    protected final byte[] buffer;
    protected int offset;

    public BufferConverter(byte[] buffer) {
        this.buffer = buffer;
    }

    public BufferConverter(int size) {
        this(new byte[size]);
    }

    /** The byte at position i of an n-byte value, counted from the first byte sent. */
    protected int shift(int i, int n) {
        return (n - 1 - i) * 8;
    }

    protected long getValue(int n) {
        long value = 0;
        for (int i = 0; i < n; i++) {
            value |= (long) (buffer[offset + i] & 0xFF) << shift(i, n);
        }
        offset += n;
        return value;
    }

    protected void putValue(long value, int n) {
        for (int i = 0; i < n; i++) {
            buffer[offset + i] = (byte) (value >> shift(i, n));
        }
        offset += n;
    }

    public Integer getU8() {
        return (int) getValue(1);
    }

    public Integer getU16() {
        return (int) getValue(2);
    }

    public Long getU32() {
        return getValue(4);
    }

    public short getS16() {
        return (short) getValue(2);
    }

    public int getS32() {
        return (int) getValue(4);
    }

    public long getS48() {
        long value = getValue(6);
        return (value << 16) >> 16;
    }

    public byte[] getBytes(int n) {
        byte[] bytes = Arrays.copyOfRange(buffer, offset, offset + n);
        offset += n;
        return bytes;
    }

    public byte[] getHexBytes(int n) {
        return getBytes(n);
    }

    /** Fixed-width text field; the NUL bytes that pad it are dropped. */
    public String getAsciiString(int n) {
        byte[] bytes = getBytes(n);
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.US_ASCII).trim();
    }

    /** Moves the cursor by n bytes; a negative n moves it back. */
    public void offset(int n) {
        offset += n;
    }

    public void upOffset(int n) {
        offset(n);
    }

    public void putU8(int value) {
        putValue(value, 1);
    }

    public void putU16(int value) {
        putValue(value, 2);
    }

    public void putU32(long value) {
        putValue(value, 4);
    }

    public void putS32(int value) {
        putValue(value, 4);
    }

    public void putBytes(byte[] bytes) {
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        offset += bytes.length;
    }

    public byte[] buffer() {
        return buffer;
    }

    /** Bytes from index from up to, not including, to. */
    public static byte[] copy(byte[] src, int from, int to) {
        return Arrays.copyOfRange(src, from, to);
    }
}
