/*
 * Posted by LightClickListener 500 ms after a tap, and re-enables the disabled light_layout.
 */
package com.calvadex.commonui.home

import android.widget.LinearLayout

import com.calvadex.commonui.R

class LightEnableRunnable(private val listener: LightClickListener) : Runnable {

    override fun run() {
        val ll = listener.owner.view!!.findViewById<LinearLayout>(R.id.light_layout)
        ll.isEnabled = true
    }

}
