/*
 * A non-cancelable dialog with open and close choices, where each choice calls the matching
 * listener method and then dismisses the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import com.calvadex.commonui.R

class AlarmBellDialog(context: Context?) : Dialog(
    context!!, R.style.myDialog
) {

    /**
     * The listener is read at click time, so it may be set before or after show; when it is null,
     * the choices only dismiss the dialog.
     */
    private var listener: OnConfirmListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alarm_bell)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }


    private fun initData() {
        // The close icon dismisses the dialog without telling the listener.
        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            dismiss()
        }

        findViewById<LinearLayout>(R.id.close_layout).setOnClickListener {
            listener?.close()
            dismiss()
        }

        findViewById<LinearLayout>(R.id.open_layout).setOnClickListener {
            listener?.open()
            dismiss()
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?){
        this.listener = listener
    }



    interface OnConfirmListener {
        fun onCancel()
        fun close()
        fun open()
    }



}
