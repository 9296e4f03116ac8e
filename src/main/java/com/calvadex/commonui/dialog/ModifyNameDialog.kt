/*
 * Edits a single text value in a non-cancelable dialog whose initial text, hint, title and
 * optional tip line come from setters, then passes the trimmed non-empty value to
 * OnConfirmListener. The setters only store fields, and initData copies them into the views once,
 * when onCreate runs. They take effect only if called before the dialog is first shown.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.Kit
import kotlinx.android.synthetic.main.dialog_modify_name.*

class ModifyNameDialog(context: Context) : Dialog(context, R.style.myDialog) {
    private var contentTv: String? = null
    private var contentHint: String? = null
    private var titleTv: String? = null
    private var dialogTips: String? = null
    private var listener: OnConfirmListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_modify_name)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        contentTv?.let {
            content_et.setText(it)
        }
        // Null fields leave the layout's own text, hint and tip visibility untouched.
        contentHint?.let {
            content_et.hint = it
        }
        titleTv?.let {
            title_tv.text = it
        }
        dialogTips?.let {
            dialog_tips_tv.visibility = View.VISIBLE
            dialog_tips_tv.text = it
        }
        cancel_btn.setOnClickListener { _ ->
            listener?.onClose()
            dismiss()
        }
        confirm_btn.setOnClickListener { _ ->
            val content = content_et.text.toString().trim()
            // Whitespace-only input becomes empty after trim and is rejected with a toast.
            if (TextUtils.isEmpty(content)) {
                Kit.showErrorToast(R.string.not_null)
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

    fun setContentHint(content: String?) {
        contentHint = content
    }

    // This shares contentHint with setContentHint, so whichever is called last decides the hint.
    fun setContentName(content: String?) {
        contentHint = String.format(context.getString(R.string.input_hint), content)
    }

    // Calls with a String resolve to this overload, which only stores the text for title_tv
    // instead of setting the window title.
    fun setTitle(title: String?) {
        titleTv = title
    }

    fun setDialogTips(tips: String?) {
        dialogTips = tips
    }

    interface OnConfirmListener {
        fun onConfirm(content: String)
        fun onClose()
    }
}
