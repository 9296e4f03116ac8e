/*
 * A3A4 adapter whose onNotify turns each notified buffer into a PersonalPack.
 */
package com.soltavex.support.ble.protocol.personal

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4PackAdapter

class PersonalPackAdapter : A3A4PackAdapter() {
    override fun onNotify(buffer: ByteArray): IPack {
        return PersonalPack.from(buffer)
    }
}
