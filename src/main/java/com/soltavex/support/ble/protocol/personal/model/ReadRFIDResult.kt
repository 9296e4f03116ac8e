package com.soltavex.support.ble.protocol.personal.model

/** The card stored at an index, laid out as EnterRFIDResult: status, then high and low U32. */
typealias ReadRFIDResult = EnterRFIDResult
