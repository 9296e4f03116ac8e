/*
 * Shows a non-cancelable update prompt. The message, release time, file size and button label are
 * set through setters and copied into the views only once, in onCreate, so they must be set before
 * the dialog is first shown. Both buttons notify the optional OnUpdateListener first and then
 * dismiss.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.CalendarUtils
import kotlinx.android.synthetic.main.dialog_device_version_update.*

class DeviceVersionUpdateDialog (context: Context?) : Dialog(context!!, R.style.myDialog) {
    private var listener: OnUpdateListener? = null
    private var contentTv: String? = null
    private var date: String? = null
    // A value of zero or less leaves the size hint at its layout default visibility.
    private var fileSize: Long = 0
    private var btnTv: String? = null

    interface OnUpdateListener {
        fun onConfirm()

        fun onClose()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_device_version_update)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        if (contentTv != null) {
            context_tv.text = contentTv
        }
        if (date != null) {
            // date holds milliseconds as a decimal string, so it is divided by 1000 before s2Date
            // gets it; for example "1700000000000" becomes 1700000000 seconds, and a non-numeric
            // value throws NumberFormatException.
            date_tv.text = CalendarUtils.s2Date(date!!.toLong() / 1000, "yyyy-MM-dd HH:mm")
        }
        if (fileSize > 0) {
            file_size_tips.visibility = View.VISIBLE
            file_size_tips.text = String.format(context.getString(R.string.upgrade_file_size), fileSize)
        }
        if (btnTv != null) {
            update_now_btn.text = btnTv
        }
        cancel_btn.setOnClickListener {
            listener?.onClose()
            dismiss()
        }
        update_now_btn.setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
    }

    fun setOnConfirmListener(listener: OnUpdateListener?) {
        this.listener = listener;
    }

    fun setContentTv(content: String) {
        this.contentTv = content
    }

    fun setDate(date: String) {
        this.date = date
    }

    fun setFileSize(size: Long) {
        this.fileSize = size
    }

    fun setBtnTv(btnTv: String) {
        this.btnTv = btnTv
    }
}
