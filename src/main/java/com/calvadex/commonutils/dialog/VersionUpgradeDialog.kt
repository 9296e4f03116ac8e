/*
 * A two-button dialog for prompting a version upgrade. The setters store the title, content,
 * listener and cancel visibility. initData applies them in onCreate, so the text setters and
 * isHideCancel must be called before the first show. Both buttons call the listener and then
 * dismiss. Back presses and outside touches are disabled, so only the buttons close it.
 */
package com.calvadex.commonutils.dialog

import android.content.Context
import android.os.Bundle
import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.calvadex.commonutils.R

class VersionUpgradeDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {

    /**
     * A null title or content leaves the layout's default text.
     */
    private var contentTv: String? = null
    private var titleTv: String? = null
    private var listener: OnConfirmListener? = null
    private var isHideCancel: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_version_upgrade)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        if (null != titleTv) {
            val titleTextview = findViewById<TextView>(R.id.title_tv)
            titleTextview.text = titleTv
        }
        if (null != contentTv) {
            val contentTextview = findViewById<TextView>(R.id.content_tv)
            contentTextview.text = contentTv
        }
        // Hiding removes both the cancel button and the divider line beside it.
        if (isHideCancel) {
            val cancelTv = findViewById<TextView>(R.id.cancel_btn)
            cancelTv.visibility = View.GONE
            val viewLine = findViewById<View>(R.id.view_line)
            viewLine.visibility = View.GONE
        }
        // The listener is looked up on each click, so setOnConfirmListener still takes effect
        // after the dialog is shown.
        findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            listener?.onClose()
            dismiss()
        }
        findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    fun setContent(content: String?) {
        this.contentTv = content
    }

    fun setTitle(title: String?) {
        this.titleTv = title
    }

    fun isHideCancel(isHide: Boolean) {
        this.isHideCancel = isHide
    }

    interface OnConfirmListener {
        fun onConfirm()
        fun onClose()
    }
}
