/*
 * Writes byte payloads with the same calls as BufferBuilder, but flips the byte order by
 * overriding shift, which the parent's putValue asks for each byte it writes. Each put override
 * only calls the parent and returns this typed as BufferBuilder2, so a chain keeps the subtype.
 */
package com.soltavex.support.ble.utils;

/**
 * Writer for meter payloads: multi-byte values least significant byte first.
 */
public class BufferBuilder2 extends BufferBuilder {

    @Override
    protected int shift(int i, int n) {
        // Byte i carries bits i*8 and up: putU16(0x1234) writes 0x34, then 0x12.
        return i * 8;
    }

    @Override
    public BufferBuilder2 putU8(int value) {
        super.putU8(value);
        return this;
    }

    @Override
    public BufferBuilder2 putS8(int value) {
        super.putS8(value);
        return this;
    }

    @Override
    public BufferBuilder2 putU16(int value) {
        super.putU16(value);
        return this;
    }

    @Override
    public BufferBuilder2 putU32(long value) {
        super.putU32(value);
        return this;
    }

    @Override
    public BufferBuilder2 putU32(int value) {
        super.putU32(value);
        return this;
    }

    @Override
    public BufferBuilder2 putS32(int value) {
        super.putS32(value);
        return this;
    }

    @Override
    public BufferBuilder2 putBytes(byte[] bytes) {
        super.putBytes(bytes);
        return this;
    }

    @Override
    public BufferBuilder2 putString(String value) {
        super.putString(value);
        return this;
    }
}
