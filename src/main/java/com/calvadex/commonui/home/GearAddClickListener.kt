/*
 * Passes the current ride gear to the owner's addGear, then disables gear_add_layout so repeated
 * taps are ignored for 500 ms.
 */
package com.calvadex.commonui.home

import android.view.View
import android.widget.LinearLayout

import com.calvadex.commonui.R

class GearAddClickListener(val owner: VehicleChildFragment1) : View.OnClickListener {

    override fun onClick(v: View) {
        owner.addGear(owner.currentRideGear)
        val gearAdd = owner.view!!.findViewById<LinearLayout>(R.id.gear_add_layout)
        gearAdd.isEnabled = false
        // GearAddEnableRunnable re-enables the layout once the delay has passed.
        owner.handler.postDelayed(GearAddEnableRunnable(this), 500)
    }

}
