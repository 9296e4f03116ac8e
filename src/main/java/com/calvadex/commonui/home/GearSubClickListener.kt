/*
 * Passes the current ride gear to the owner's subGear, then disables gear_sub_layout so repeated
 * taps are ignored for 500 ms.
 */
package com.calvadex.commonui.home

import android.view.View
import android.widget.LinearLayout

import com.calvadex.commonui.R

class GearSubClickListener(val owner: VehicleChildFragment1) : View.OnClickListener {

    override fun onClick(v: View) {
        owner.subGear(owner.currentRideGear)
        val gearSub = owner.view!!.findViewById<LinearLayout>(R.id.gear_sub_layout)
        gearSub.isEnabled = false
        // GearSubEnableRunnable re-enables the layout once the delay has passed.
        owner.handler.postDelayed(GearSubEnableRunnable(this), 500)
    }

}
