/*
 * Shows a non-cancelable dialog for editing a Bluetooth name, prefilled from setContent. The
 * trimmed result reaches OnConfirmListener only after it passes an empty check and a byte-size
 * limit set by setByteLength. Cancel calls onClose and dismisses.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.Kit
import kotlinx.android.synthetic.main.dialog_modify_ble_name.*

/**
 * description：修改蓝牙名弹窗
 */
class ModifyBleNameDialog(context: Context) : Dialog(context, R.style.myDialog) {
    private var contentTv: String? = null
    private var listener: OnConfirmListener? = null
    // 名称允许的最大字节数（UTF-8）
    private var byteLength = 1

    // setContent must be called before the first show, because contentTv is copied into the field
    // only here; the listener and byteLength are read at click time instead.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_modify_ble_name)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        contentTv?.let {
            content_et.setText(it)
        }
        cancel_btn.setOnClickListener { _ ->
            listener?.onClose()
            dismiss()
        }
        confirm_btn.setOnClickListener { _ ->
            val content = content_et.text.toString().trim()
            if (TextUtils.isEmpty(content)) {
                Kit.showErrorToast(R.string.not_null)
            } else if (content.toByteArray().size > byteLength) {
                Kit.showErrorToast(R.string.content_length_exceeded)
            } else {
                listener?.onConfirm(content)
                dismiss()
            }
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    fun setContent(content: String?) {
        contentTv = content
    }

    fun setByteLength(length:Int){
        byteLength = length
    }

    interface OnConfirmListener {
        fun onConfirm(content: String?)
        fun onClose()
    }
}
