/*
 * Declares the beacon's key request, which is answered with a BeaconKeyResult.
 */
package com.soltavex.support.ble.protocol.beacon

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.beacon.model.BeaconKeyResult
import com.soltavex.support.ble.rover.annotations.CommandID

interface BeaconCommands {

    @CommandID(0x01)
    fun getKey(deviceKey: String): Command<BeaconKeyResult>
}
