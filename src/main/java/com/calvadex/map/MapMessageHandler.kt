/*
 * Runs on the given looper and routes messages to the map fragment by what code: 100 carries ride
 * data, 101 shows a marker with empty values.
 */
package com.calvadex.map

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.calvadex.commonutils.network.bean.DeviceRideData

class MapMessageHandler(private val fragment: MapFragment, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            100->{
                // A 100 message without obj is dropped, and the cast below throws if obj is not a
                // DeviceRideData.
                if (msg.obj !=null){
                    val deviceRideData = msg.obj as DeviceRideData
                    fragment.deviceBean = deviceRideData.deviceBean
                    fragment.rideStatus = deviceRideData.rideStatus
                    fragment.handlerRideData(deviceRideData)
                }
            }
            101->{
                fragment.showMarker("","","")
            }
        }
    }
}
