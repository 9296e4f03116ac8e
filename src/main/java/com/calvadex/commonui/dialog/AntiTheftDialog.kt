/*
 * A non-cancelable confirm/cancel dialog in which each button calls the matching listener method
 * and then dismisses the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.calvadex.commonui.R

class AntiTheftDialog(context: Context?) : Dialog(
    context!!, R.style.myDialog
) {

    /**
     * The listener is read when a button is tapped, so it may be set after show; when it is null,
     * the buttons only dismiss the dialog.
     */
    private var listener: OnConfirmListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_anti_theft)
        // Back presses and outside touches are ignored, so the user can close the dialog only with
        // the two buttons.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }


    private fun initData() {
        findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            listener?.onCancel()
            dismiss()
        }

        findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?){
        this.listener = listener
    }



    interface OnConfirmListener {
        fun onCancel()
        fun onConfirm()
    }



}
