/*
 * Asks the user to confirm or cancel a shutdown. The dialog ignores back presses and outside
 * touches, so it only closes through one of its two buttons. Each button reports its choice to the
 * listener and then dismisses. With no listener set, either button just closes the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.calvadex.commonui.R

class ShutdownDialog(context: Context?) : Dialog(context!!,R.style.myDialog) {

    private var listener: OnConfirmListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_shutdown)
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

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    interface OnConfirmListener {
        fun onConfirm()

        fun onCancel()
    }
}
