/*
 * Declares an empty result type with no fields or parsing.
 */
package com.soltavex.support.ble.protocol.wristband.model

class WristBandSyncTimeResult
