/*
 * Posted by GearAddClickListener 500 ms after a tap, and re-enables the gear_add_layout that the
 * tap disabled.
 */
package com.calvadex.commonui.home

import android.widget.LinearLayout

import com.calvadex.commonui.R

class GearAddEnableRunnable(private val listener: GearAddClickListener) : Runnable {

    override fun run() {
        val gearAdd = listener.owner.view!!.findViewById<LinearLayout>(R.id.gear_add_layout)
        gearAdd.isEnabled = true
    }

}
