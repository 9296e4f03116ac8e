package com.soltavex.support.ble.utils

object TypeUtils {

    /**
     * Throws a NullPointerException carrying [message] when [obj] is null.
     */
    fun <T> checkNotNull(obj: T?, message: String): T {
        if (obj == null) {
            throw NullPointerException(message)
        }
        return obj
    }
}
