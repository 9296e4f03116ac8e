/*
 * Parses the reply to the global settings command into three unlock flags.
 */
package com.soltavex.support.ble.protocol.personal.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class PersonalConfigResult :
    BufferDeserializable {

    var isBleUnlock: Boolean = false
    var isButtonUnlock: Boolean = false
    var isRFIDUnlock: Boolean = false

    override fun setBuffer(buffer: ByteArray) {
        // Four bytes are required, but only the first three are read and the fourth is ignored.
        if (buffer.size != 4) return
        val bg = BufferConverter(buffer)
        // Only a value of 2 sets a flag; 0, 1 or any other value gives false.
        isBleUnlock = bg.u8 == 2
        isButtonUnlock = bg.u8 == 2
        isRFIDUnlock = bg.u8 == 2
    }

    override fun toString(): String {
        return "PersonalConfigResult(isBleUnlock=$isBleUnlock, isButtonUnlock=$isButtonUnlock, isRFIDUnlock=$isRFIDUnlock)"
    }
}
