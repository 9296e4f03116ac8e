/*
 * Posted by GearSubClickListener 500 ms after a tap, and re-enables the gear_sub_layout that the
 * tap disabled.
 */
package com.calvadex.commonui.home

import android.widget.LinearLayout

import com.calvadex.commonui.R

class GearSubEnableRunnable(private val listener: GearSubClickListener) : Runnable {

    override fun run() {
        val gearSub = listener.owner.view!!.findViewById<LinearLayout>(R.id.gear_sub_layout)
        gearSub.isEnabled = true
    }

}
