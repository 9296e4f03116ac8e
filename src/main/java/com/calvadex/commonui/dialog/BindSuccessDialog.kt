/*
 * A non-cancelable result dialog whose image, message and button label can be overridden through
 * setters before the first show. Its button calls onConfirm and then dismisses the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R

class BindSuccessDialog(context: Context?) : Dialog(
    context!!, R.style.myDialog
) {

    private var listener: OnConfirmListener? = null

    /**
     * A value of 0 means no override, so the layout's image stays.
     */
    private var imageId : Int = 0

    private var contentTv : String? = null

    private var btnTv : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bind_success)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        if(imageId != 0){
            findViewById<ImageView>(R.id.bind_img).setImageResource(imageId)
        }


        // Only null keeps the layout text; an empty string still replaces it with empty text.
        contentTv?.let {
            findViewById<TextView>(R.id.context_tv).text = it
        }

        btnTv?.let {
            findViewById<TextView>(R.id.bind_success_btn).text = it
        }

        // The listener is read at tap time, so with a null listener the tap just dismisses the
        // dialog.
        findViewById<TextView>(R.id.bind_success_btn).setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?){
        this.listener = listener
    }

    fun setImg(imgId: Int){
        this.imageId = imgId
    }

    fun setContentTv(content: String?){
        this.contentTv = content
    }

    fun setBtnTv(btnTv: String?){
        this.btnTv = btnTv
    }

    interface OnConfirmListener {
        fun onConfirm()
    }



}
