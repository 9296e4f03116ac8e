package com.soltavex.support.ble.protocol.base.a3a4

import com.soltavex.support.ble.protocol.base.model.KeyResult

/** The A3 A4 family's key answer: KeyResult's two bytes (status, 1 = success, then the key). */
typealias A3A4KeyResult = KeyResult
