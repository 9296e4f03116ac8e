package com.soltavex.support.ble.protocol.beacon.model

import com.soltavex.support.ble.protocol.base.model.KeyResult

/** The beacon's key answer: KeyResult's two bytes (status, 1 = success, then the key). */
typealias BeaconKeyResult = KeyResult
