/*
 * Asks for one named firmware value in a non-cancelable dialog, optionally prefilled, and returns
 * the trimmed text through OnConfirmListener. Everything it shows comes from the constructor
 * arguments, which onCreate reads once after wiring the buttons.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.calvadex.commonui.R

/**
 * 固件升级输入参数弹窗
 * textType: 3数值
 */
class FirmwareValueInputDialog(context: Context?, var defaultText: String, var textName: String, var textType: Int) : Dialog(context!!, R.style.myDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_firmware_value_input)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
        findViewById<TextView>(R.id.content_name_tv).text = textName
        findViewById<EditText>(R.id.content_et).hint = String.format(context.getString(R.string.firmware_value_input_tips), textName)
        // An empty default leaves the field blank, so the hint built from textName stays visible.
        if (!TextUtils.isEmpty(defaultText)) {
            findViewById<EditText>(R.id.content_et).setText(defaultText)
        }
        // Only type 3 limits input to digits; any other value keeps the input type set in the
        // layout.
        if (textType == 3) {
            findViewById<EditText>(R.id.content_et).inputType = InputType.TYPE_CLASS_NUMBER
        }
    }

    private fun initData() {
        findViewById<LinearLayout>(R.id.close_btn).setOnClickListener {
            listener?.onClose()
            dismiss()
        }
        findViewById<Button>(R.id.confirm_btn).setOnClickListener {
            // The trimmed text is passed even when it is empty, and the dialog dismisses whether
            // or not a listener is set.
            val value = findViewById<EditText>(R.id.content_et).text.toString().trim()
            listener?.onConfirm(value)
            dismiss()
        }
    }

    interface OnConfirmListener {
        fun onConfirm(content: String)
        fun onClose()
    }

    private var listener: OnConfirmListener? = null

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }
}
