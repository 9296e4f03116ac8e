package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.protocol.personal.model.PersonalLockInfoResult

/**
 * Lock information, laid out as PersonalLockInfoResult: U16 voltage, status (bit 0 unlocked,
 * bit 6 old data present), a reserved byte, main version, minor version, edit count.
 */
typealias KeyboxLockInfoResult = PersonalLockInfoResult
