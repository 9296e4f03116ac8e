package com.soltavex.support.ble.profile

import java.util.UUID

/**
 * GATT layout of one device family: the service, the characteristic commands are written to and
 * the one whose notifications carry the answers. [readUuid] and [logUuid] name optional extra
 * notify channels (transfer reads and logs); null means the device has none.
 * The defaults are the widely used BLE serial service (write 0002, notify 0003).
 */
abstract class ProfileManager {
    open val serviceUuid: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    open val writeUuid: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    open val notifyUuid: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    open val readUuid: UUID? = null
    open val logUuid: UUID? = null

    companion object {
        /** Client Characteristic Configuration descriptor, written to switch notifications on. */
        @JvmField
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
