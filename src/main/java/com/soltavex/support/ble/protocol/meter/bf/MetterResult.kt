/*
 * Pairs an optional success value with an optional error message, both defaulting to null.
 */
package com.soltavex.support.ble.protocol.meter.bf

data class MetterResult<T>(
    val success: T? = null,
    val error: String? = null
)
