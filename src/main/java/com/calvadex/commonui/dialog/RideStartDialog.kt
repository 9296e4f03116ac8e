/*
 * Shows a non-cancellable prompt when a ride starts, offering track mode or target mode, and
 * closes itself after five seconds if the user does nothing. onCreate sets the italic fonts and
 * wires the buttons in initData, and then init starts the timer. Every button clears isAuToClose
 * so the timer leaves the dialog alone. The track and target buttons only pass control to the
 * listener and do not dismiss the dialog, so the caller decides when it closes.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.PublicUtils

/**
 * 骑行前骑行模式选择弹窗
 */
class RideStartDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {
    private var listener: OnConfirmListener? = null

    //是否应该自动关闭
    private var isAuToClose = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_ride_start)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        this.initData()
    }

    private fun initData() {

        PublicUtils.setFont(this.context, this.findViewById(R.id.go_tv), "Italic")
        PublicUtils.setFont(this.context, this.findViewById(R.id.start_ride_tv), "Italic")

        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            isAuToClose = false
            dismiss()
        }

        findViewById<TextView>(R.id.turn_on_cycling_track_tv).setOnClickListener {
            isAuToClose = false
            listener?.onTrackConfirm()
        }

        findViewById<TextView>(R.id.turn_on_cycling_target_tv).setOnClickListener {
            isAuToClose = false
            listener?.onTargetConfirm()
        }
        init()
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    interface OnConfirmListener {
        fun onTrackConfirm()

        fun onTargetConfirm()
    }

    fun init(){
        isAuToClose = true
        // The main looper makes the delayed dismiss run on the UI thread whichever thread calls
        // init. Calling init again sets the flag back to true and adds another timer.
        Handler(Looper.getMainLooper()).postDelayed({
            if (this.isAuToClose) dismiss()
        }, 5000L)
    }
}
