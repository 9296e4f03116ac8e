/*
 * Lets the user edit an APN, user name and password, with back press and outside taps disabled so
 * the two buttons are the only exits. setApnTv, setUserTv and setPwdTv prefill the fields and must
 * come before the first show(), when onCreate reads them. Confirm trims and validates the entries,
 * passes them to OnConfirmListener.onConfirm and dismisses; cancel calls onClose and dismisses.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.Kit

/**
 * 修改APN接入点 对话框
 */
class ModifyAPNDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {
    private var listener: OnConfirmListener? = null
    private var apnTv: String? = null
    private var userTv: String? = null
    private var pwdTv: String? = null
    /**
     * Per-field maximum in bytes, read on each confirm tap, so setByteLength takes effect even
     * after the dialog is shown.
     */
    private var byteLength = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_modify_apn)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        if (apnTv != null) {
            findViewById<EditText>(R.id.apn_et).setText(apnTv)
        }
        if (userTv != null) {
            findViewById<EditText>(R.id.user_et).setText(userTv)
        }
        if (pwdTv != null) {
            findViewById<EditText>(R.id.pwd_et).setText(pwdTv)
        }
        findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            // onClose fires before dismiss(), in the same order as the confirm path.
            listener?.onClose()
            dismiss()
        }

        findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            val apn = findViewById<EditText>(R.id.apn_et).text.toString().trim()
            val user = findViewById<EditText>(R.id.user_et).text.toString().trim()
            val pwd = findViewById<EditText>(R.id.pwd_et).text.toString().trim()
            // Only the APN is required; an empty user or password passes.
            if (TextUtils.isEmpty(apn)) {
                Kit.showErrorToast(R.string.please_input_apn)
                return@setOnClickListener
            }
            //检查文本长度
            if (apn.toByteArray().size > byteLength || user.toByteArray().size > byteLength || pwd.toByteArray().size > byteLength) {
                // Lengths are counted as UTF-8 bytes of the trimmed text, not as characters. With
                // a limit of 4, "café" is rejected: it has 4 characters but 5 bytes. The dialog
                // stays open for editing.
                Kit.showErrorToast(R.string.content_length_exceeded)
                return@setOnClickListener
            }
            // Values are trimmed, so leading and trailing spaces never reach the listener.
            listener?.onConfirm(apn, user, pwd)
            dismiss()
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    fun setApnTv(apn: String?) {
        apnTv = apn
    }

    fun setUserTv(user: String?) {
        userTv = user
    }

    fun setPwdTv(pwd: String?) {
        pwdTv = pwd
    }

    fun setByteLength(length: Int) {
        byteLength = length
    }

    interface OnConfirmListener {
        fun onConfirm(apn: String, user: String, pwd: String)
        fun onClose()
    }
}
