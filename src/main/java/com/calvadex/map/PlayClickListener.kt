/*
 * Reacts to confirming the ride prompt: type 1 posts event 38 with the fragment's current
 * coordinates and sets a 3000 positioning interval, while any other type posts event 39 and sets
 * 10000.
 */
package com.calvadex.map

import android.widget.ImageView

import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.StartRideBean
import com.calvadex.commonutils.utils.BusUtils

class PlayClickListener constructor(private val fragment: MapFragment, private val type: Int) : PromptDialog.OnConfirmListener{
    //1:开始骑行
    override fun onConfirm() {
        if (type == 1){
            BusUtils.post(CommonEvent(38, StartRideBean( fragment.curLat.toString(), fragment.curLng.toString())))
            fragment.resetPositioningInterval(3000)
        }else{
            BusUtils.post(CommonEvent(39, null))
            fragment.resetPositioningInterval(10000)
        }
        // The start button stays disabled until a task delayed by 3000 on the fragment's handler
        // enables it again, so a second tap cannot trigger this during that time.
        fragment.requireView().findViewById<ImageView>(R.id.start_btn).isEnabled = false //设置为不可用
        fragment.handler.postDelayed({
            fragment.requireView().findViewById<ImageView>(R.id.start_btn).isEnabled = true //设置为可用
        },3000)
    }

    override fun onCancel() {
    }
}
