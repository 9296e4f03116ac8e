/*
 * Collects the current, new and repeated Bluetooth password in a non-cancelable dialog. All three
 * trimmed values go to OnConfirmListener once every field is filled and the new two match. Cancel
 * calls onClose and dismisses, and failed checks show a toast and keep the dialog open.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.Kit
import kotlinx.android.synthetic.main.dialog_modify_ble_pwd.*

class ModifyBlePwdDialog(context: Context) : Dialog(context, R.style.myDialog) {
    private var listener: OnConfirmListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_modify_ble_pwd)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        cancel_btn.setOnClickListener { _ ->
            listener?.onClose()
            dismiss()
        }
        confirm_btn.setOnClickListener { _ ->
            val oldPwd = ble_pwd_et.text.toString().trim()
            val newPwd = ble_new_pwd_et.text.toString().trim()
            val confirmPwd = ble_confirm_pwd_et.text.toString().trim()
            // Checks run in field order and stop at the first failure, so each tap shows at most
            // one toast; the old password is only checked for being non-empty.
            if (TextUtils.isEmpty(oldPwd)) {
                Kit.showErrorToast(R.string.enter_bluetooth_password)
            } else if (TextUtils.isEmpty(newPwd)) {
                Kit.showErrorToast(R.string.enter_a_new_password)
            } else if (TextUtils.isEmpty(confirmPwd)) {
                Kit.showErrorToast(R.string.confirm_password)
            } else if (newPwd != confirmPwd) {
                Kit.showErrorToast(R.string.the_two_passwords_are_different)
            } else {
                // confirmPwd equals newPwd at this point, so the listener receives the same value
                // twice.
                listener?.onConfirm(oldPwd, newPwd, confirmPwd)
                dismiss()
            }
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    interface OnConfirmListener {
        fun onConfirm(
            oldPwd: String?,
            newPwd: String?,
            confirmPwd: String?
        )

        fun onClose()
    }
}
