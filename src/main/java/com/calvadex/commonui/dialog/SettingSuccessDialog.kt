/*
 * Confirms a saved setting with a dialog that closes itself after about four seconds. A countdown
 * starts as soon as the dialog is created and rewrites the button text once per second. The
 * listener's onConfirm runs either when the countdown ends or when the close icon is tapped. The
 * close path cancels the timer first, so onConfirm does not run a second time from onFinish.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import android.widget.ImageView
import com.calvadex.commonui.R

class SettingSuccessDialog(context: Context?) : Dialog(context!!,R.style.myDialog) {

    private var listener: OnConfirmListener? = null
    private var countDownTimer:CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_setting_success)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            countDownTimer?.cancel()
            listener?.onConfirm()
            dismiss()
        }
        startCountdown()
    }
    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    interface OnConfirmListener {
        fun onConfirm()
    }

    //開始倒數
    private fun startCountdown() {
        // Stops any earlier timer before replacing it, so two countdowns never finish and dismiss
        // together.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer((4 * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val btnText = findViewById<Button>(R.id.btn_confirm)
                btnText?.let {
                    // Integer division drops the milliseconds, e.g. 2999 ms shows "02"; the fixed
                    // "0" pads single-digit seconds.
                    btnText.text = context.getString(R.string.return_hint).format("0${millisUntilFinished / 1000}")
                }
            }
            override fun onFinish() {
                listener?.onConfirm()
                dismiss()
            }
        }
        countDownTimer?.start()
    }

}
