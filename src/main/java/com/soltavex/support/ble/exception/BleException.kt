package com.soltavex.support.ble.exception

/**
 * A library failure with its code: 1 missing key or start failed, 2 Bluetooth unavailable,
 * 5 cancelled, 6 pack timeout, 7 incomplete, 8 CRC mismatch, 9 quit-transfer failed,
 * 11 file missing.
 */
class BleException(val code: Int, val msg: String) : RuntimeException(msg)
