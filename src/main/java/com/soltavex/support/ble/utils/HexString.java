package com.soltavex.support.ble.utils;

import androidx.annotation.Nullable;

/**
 * Hex text for bytes and numbers: bytes are written as two lower-case digits, separated by a
 * single space unless another separator is given.
 */
public final class HexString {

    private HexString() {
    }

    public static String valueOf(@Nullable byte[] bytes) {
        return valueOf(bytes, " ");
    }

    public static String valueOf(@Nullable byte[] bytes, String separator) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String valueOf(int value) {
        return valueOf(value, true);
    }

    /** Without the prefix the digits stand alone and unpadded, e.g. 10 gives "a". */
    public static String valueOf(int value, boolean withPrefix) {
        String hex = Integer.toHexString(value);
        return withPrefix ? "0x" + hex : hex;
    }

    /** Reads text written by valueOf(bytes, separator) back into bytes. */
    public static byte[] toBytes(String text, String separator) {
        String digits = separator.isEmpty() ? text : text.replace(separator, "");
        digits = digits.trim();
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
