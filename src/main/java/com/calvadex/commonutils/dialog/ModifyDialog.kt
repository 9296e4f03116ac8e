/*
 * Shows a text-entry dialog that the caller configures through setters and a listener before
 * showing it. onCreate applies the stored title, content, button label, hint and input type once,
 * leaving layout defaults for any left null. Confirm trims the input and shows a toast, staying
 * open, when it is empty; otherwise it passes the text to onConfirm and dismisses. Cancel calls
 * onClose and dismisses. Back presses and outside touches don't close it.
 */
package com.calvadex.commonutils.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import com.calvadex.commonutils.R
import com.calvadex.commonutils.utils.Kit

class ModifyDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {
    private var titleTv: String? = null
    private var contentTv: String? = null
    private var btnTv: String? = null
    private var hintTv: String? = null
    /**
     * 0 selects plain text input; any other value selects numeric input.
     */
    private var inputType = 0
    private var listener: OnConfirmListener? = null

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_modify)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        titleTv?.let { findViewById<TextView>(R.id.title_tv).text = it }
        contentTv?.let { findViewById<EditText>(R.id.content_et).setText(it) }
        btnTv?.let { findViewById<TextView>(R.id.confirm_btn).text = it }
        hintTv?.let { findViewById<EditText>(R.id.content_et).hint = it }
        if (inputType == 0) {
            findViewById<EditText>(R.id.content_et).inputType = InputType.TYPE_CLASS_TEXT
        } else {
            findViewById<EditText>(R.id.content_et).inputType = InputType.TYPE_CLASS_NUMBER
        }
        findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            listener?.onClose()
            dismiss()
        }
        findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            // Input of "  42 " is passed on as "42"; whitespace-only input becomes empty and is
            // rejected without calling the listener.
            val content = findViewById<EditText>(R.id.content_et).text.toString().trim()
            if (TextUtils.isEmpty(content)) {
                Kit.showErrorToast(R.string.not_null)
                return@setOnClickListener
            }
            listener?.onConfirm(content)
            dismiss()
        }
    }

    /**
     * These setters take effect only if called before the first show, since initData reads the
     * fields once in onCreate.
     */
    fun setTitleTv(title: String?) {
        titleTv = title
    }

    fun setContentTv(content: String?) {
        contentTv = content
    }

    fun setBtnTv(btnTv: String?) {
        this.btnTv = btnTv
    }

    fun setHint(hint: String?) {
        hintTv = hint
    }

    fun setInputType(type: Int) {
        inputType = type
    }

    interface OnConfirmListener {
        fun onConfirm(content: String)
        fun onClose()
    }
}
