/*
 * Offers to share a turned-on track with friends in a dialog that back presses and outside touches
 * cannot close. The share button calls the listener's onConfirm and then dismisses. The close icon
 * dismisses without telling the listener, so onConfirm runs only when the user chooses to share.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.PublicUtils

class TurnOnTrackDialog(context: Context?) : Dialog(context!!,R.style.myDialog) {

    private var listener: OnConfirmListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_turn_on_track)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        // Restyles the headline text before the buttons are wired.
        PublicUtils.setFont(context, findViewById<TextView>(R.id.turn_on_cycling_track_tv), "Italic")
        // Closing sends no callback, unlike the share button.
        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.share_friends_btn).setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    interface OnConfirmListener {
        fun onConfirm()
    }
}
