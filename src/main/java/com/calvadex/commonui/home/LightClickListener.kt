/*
 * Passes the current light status to the owner's setLight, then disables light_layout so repeated
 * taps are ignored for 500 ms.
 */
package com.calvadex.commonui.home

import android.view.View
import android.widget.LinearLayout

import com.calvadex.commonui.R

class LightClickListener(val owner: VehicleChildFragment1) : View.OnClickListener {

    override fun onClick(v: View) {
        owner.setLight(owner.currentRideLightStatus)
        val ll = owner.view!!.findViewById<LinearLayout>(R.id.light_layout)
        ll.isEnabled = false
        // LightEnableRunnable turns the layout back on after the delay.
        owner.handler.postDelayed(LightEnableRunnable(this), 500)
    }

}
