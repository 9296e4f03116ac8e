package com.soltavex.support.ble.utils;

/**
 * Checksums used by the frame families and the firmware transfers: CRC-16/MODBUS
 * (polynomial 0xA001 reflected, initial value 0xFFFF) and CRC-8 (polynomial 0x07).
 */
public final class CRC {

    private CRC() {
    }

    public static int crc16(byte[] data) {
        return crc16(data, 0, data.length);
    }

    public static int crc16(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    /** The frame ends with the CRC-16 of the bytes before it, most significant byte first. */
    public static boolean checkCRC16(byte[] frame) {
        if (frame == null || frame.length < 2) {
            return false;
        }
        int expected = ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF);
        return crc16(frame, 0, frame.length - 2) == expected;
    }

    public static int crc8(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) : (crc << 1);
                crc &= 0xFF;
            }
        }
        return crc;
    }
}
