/*
 * Shows a non-cancelable password prompt and reports the result to one optional OnConfirmListener,
 * set with setOnConfirmListener. The close control calls onClose. The forgot-password link calls
 * onConfirm with an empty string. The confirm button calls onConfirm with the trimmed input. Each
 * path then dismisses the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.Kit

/**
 * Passing a null context throws at construction because of the non-null assertion.
 */
class PasswordValidationDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {

    private var listener: OnConfirmListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_password_validation)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        findViewById<LinearLayout>(R.id.close_btn).setOnClickListener {
            listener?.onClose()
            dismiss()
        }
        findViewById<TextView>(R.id.forgot_your_password_tv).setOnClickListener {
            listener?.onConfirm("")
            dismiss()
        }
        findViewById<Button>(R.id.confirm_btn).setOnClickListener {
            val edt = findViewById<EditText>(R.id.content_et)
            // Trimming makes input of only spaces count as empty, so it shows the not_null toast
            // and the dialog stays open. A confirmed value is therefore never empty, which sets it
            // apart from the forgot-password path.
            val str = edt.text.toString().trim()
            if (TextUtils.isEmpty(str)) {
                Kit.showErrorToast(R.string.not_null)
            } else {
                listener?.onConfirm(str)
                dismiss()
            }
        }
    }

    interface OnConfirmListener {
        fun onClose()
        fun onConfirm(content: String)
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }


}
