package com.soltavex.support.ble.link

/**
 * Switches shared by every link: [DEBUG] turns on debug logging, [LOG_DATA] hex dumps of the
 * bytes sent and received.
 */
object LinkGlobalSetting {
    @JvmField
    var DEBUG = false

    @JvmField
    var LOG_DATA = false
}
