/*
 * Shows a one-button notice, either as a platform AlertDialog or as the app's PromptDialog, both
 * titled with the localized hint string.
 */
package com.calvadex.commonutils.utils

import android.app.AlertDialog
import android.content.Context
import com.calvadex.commonutils.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog

object DialogUtils {

    fun systemDialog(context: Context, message: String) {
        // Nothing is shown for a BaseActivity that reports it is not running; any other Context
        // type always gets the dialog.
        if (context is BaseActivity && !context.isRunning()) {
            return
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.hint)) //设置标题
        builder.setMessage(message) //设置内容
        // Confirm only dismisses the dialog; there is no negative button.
        builder.setPositiveButton(context.getString(R.string.confirm)) { dialog, _ -> dialog.dismiss() }

        builder.create().show()
    }

    fun hintDialog(context: Context, message: String) {
        if (context is BaseActivity && !context.isRunning()) {
            return
        }
        val hintPresent = PromptDialog(context)
        hintPresent.setTitle(context.getString(R.string.hint))
        hintPresent.setContent(message)
        // The cancel button is hidden, and the listener does nothing on confirm or cancel.
        hintPresent.isShowCancel(false)
        hintPresent.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
            override fun onConfirm() {}

            override fun onCancel() {}
        })
        hintPresent.show()
    }

}
