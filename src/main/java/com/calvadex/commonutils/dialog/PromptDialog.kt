/*
 * Shows a message dialog with a confirm button and an optional cancel button, configured through
 * setters before it is shown. onCreate applies the stored texts once, keeping layout defaults for
 * null ones. It shows or hides the cancel button together with view_line. Each button notifies the
 * listener, if one is set, and then dismisses; back presses and outside touches don't close it.
 */
package com.calvadex.commonutils.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.calvadex.commonutils.R

class PromptDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {
    private var titleTv: String? = null
    private var contentTv: String? = null
    private var cancelTv: String? = null
    private var confirmTv: String? = null
    private var listener: OnConfirmListener? = null
    /**
     * Defaults to false, so the cancel button and view_line stay hidden unless isShowCancel(true)
     * is called before showing.
     */
    private var isShowCancelBtn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_prompt)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        titleTv?.let { findViewById<TextView>(R.id.title_tv).text = it }
        contentTv?.let { findViewById<TextView>(R.id.content_tv).text = it }
        cancelTv?.let { findViewById<TextView>(R.id.cancel_btn).text = it }
        confirmTv?.let { findViewById<TextView>(R.id.confirm_btn).text = it }
        if (isShowCancelBtn) {
            findViewById<TextView>(R.id.cancel_btn).visibility = View.VISIBLE
            findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.cancel_btn).visibility = View.GONE
            findViewById<View>(R.id.view_line).visibility = View.GONE
        }
        findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            listener?.onCancel()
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

    /**
     * Takes String?, so it overloads rather than overrides Dialog.setTitle, and String arguments
     * land here. It sets the title_tv text instead of the window title, and like the other setters
     * it only counts before onCreate runs.
     */
    fun setTitle(title: String?) {
        titleTv = title
    }

    fun setContent(content: String?) {
        contentTv = content
    }

    fun isShowCancel(isShow: Boolean) {
        isShowCancelBtn = isShow
    }

    fun setCancelTv(cancelTv: String?) {
        this.cancelTv = cancelTv
    }

    fun setConfirmTv(confirmTv: String?) {
        this.confirmTv = confirmTv
    }

    interface OnConfirmListener {
        fun onConfirm()
        fun onCancel()
    }
}
