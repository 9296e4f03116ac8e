/*
 * Lets the user pick a value from 5 to 30 on a seek bar, echoes it in a text view and passes it to
 * an optional listener on confirm. setProgress must be called before the dialog is first shown,
 * because onCreate reads the stored value only once, when it sets up the views. Both buttons
 * dismiss the dialog; back and outside taps do not.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.widget.SeekBar
import com.calvadex.commonui.R
import kotlinx.android.synthetic.main.dialog_wheel_diameter.*

class WheelDiameterDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {
    interface OnConfirmListener {
        fun onClose()
        fun onConfirm(progress: Int)
    }

    private var progressValue = 0
    private var listener: OnConfirmListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_wheel_diameter)
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        initData()
    }

    private fun initData() {

        // SeekBar.min exists only from API 26, so on older devices the bar can go down to 0
        // despite the 5..30 range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            progress_seek_bar.min = 5
        }

        progress_seek_bar.max = 30


        // An unset or out-of-range value, such as the default 0, leaves the bar and text as the
        // layout sets them.
        if (progressValue in 5..30) {
            progress_seek_bar.progress = progressValue
            wheel_value_tv.text = progressValue.toString()
        }


        progress_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(p0: SeekBar, p1: Int, p2: Boolean) {
                wheel_value_tv.text = p1.toString()
            }

            override fun onStartTrackingTouch(p0: SeekBar) {
            }

            override fun onStopTrackingTouch(p0: SeekBar) {
            }

        })

        cancel_btn.setOnClickListener {
            listener?.onClose()
            dismiss()
        }

        confirm_btn.setOnClickListener {
            listener?.onConfirm(progress_seek_bar.progress)
            dismiss()
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    fun setProgress(progress: Int) {
        this.progressValue = progress
    }
}
