/*
 * Shows a non-cancelable message with a single button. setContent and setBtnTv supply the message
 * and button label, and must be called before the first show() because onCreate applies them once.
 * Tapping the button notifies the listener, then dismisses.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.calvadex.commonui.R

/**
 * 提示对话框
 */
class HintDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {
    private var listener: OnConfirmListener? = null
    private var contentTv: String? = null
    private var btnTv: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_hint)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        // A null value leaves the layout's default text in place.
        contentTv?.let { findViewById<TextView>(R.id.content_tv).text = it }
        btnTv?.let { findViewById<TextView>(R.id.btn_ok).text = it }
        findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            // The listener runs before dismiss(), so it sees the dialog still showing.
            listener?.onConfirm()
            dismiss()
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    fun setContent(content: String?) {
        contentTv = content
    }

    fun setBtnTv(text: String?) {
        btnTv = text
    }

    fun interface OnConfirmListener {
        fun onConfirm()
    }
}
