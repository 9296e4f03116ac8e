/*
 * Shows a non-cancelable success notice whose logo, message and button label can be replaced
 * through setters. Those setters must run before the dialog is first shown, because initData reads
 * them only once, from onCreate. The close control reports onClose and the button reports
 * onConfirm to the optional listener, and both then dismiss the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.calvadex.commonui.R

class RegisterSuccessDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {

    private var listener: OnConfirmListener? = null
    /**
     * Zero means no replacement, so the layout's own image stays; in the same way a null contentTv
     * or btnTv leaves the layout text as it is.
     */
    private var resImg = 0
    private var contentTv: String? = null
    private var btnTv: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_register_success)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        if (resImg != 0) {
            val img = findViewById<ImageView>(R.id.logo_img)
            img.setImageResource(resImg)
        }
        if (contentTv != null) {
            val tv = findViewById<TextView>(R.id.context_tv)
            tv.text = contentTv
        }
        if (btnTv != null) {
            // The same view serves both as the relabelled button and as the confirm trigger set up
            // below.
            val tv = findViewById<TextView>(R.id.log_in_now_btn)
            tv.text = btnTv
        }
        findViewById<LinearLayout>(R.id.close_btn).setOnClickListener {
            listener?.onClose()
            dismiss()
        }
        findViewById<TextView>(R.id.log_in_now_btn).setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
    }


    interface OnConfirmListener {
        fun onClose()
        fun onConfirm()
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }


    fun setLogoImg(resId: Int) {
        this.resImg = resId
    }

    fun setContentTv(content: String) {
        this.contentTv = content
    }

    fun setBtnTv(btnTv: String) {
        this.btnTv = btnTv
    }
}
