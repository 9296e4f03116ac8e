/*
 * A non-cancelable confirm/cancel dialog with an optional title, where each button calls the
 * listener and then dismisses the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.calvadex.commonui.R

class DeleteDialog(context: Context?) : Dialog(
    context!!, R.style.myDialog
) {

    private var listener: OnConfirmListener? = null

    private var titleTv : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_delete)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        // A null title keeps the layout's title text; the value is applied only once, on first
        // show.
        titleTv?.let {
            findViewById<TextView>(R.id.title_tv).text = it
        }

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

    /**
     * A String argument is more specific than the CharSequence parameter of Dialog.setTitle, so
     * such calls land here and set title_tv rather than the window title.
     */
    fun setTitle(title: String?){
        this.titleTv = title
    }

    interface OnConfirmListener {
        fun onCancel()
        fun onConfirm()
    }



}
