/*
 * Lets the user enter a mileage goal, a time goal, or both, with the mileage unit chosen from the
 * current device's mile setting. The listener's type argument tells the caller what happened. Type
 * 1 or 2 means the mileage or time field was tapped, and that field is passed so the caller can
 * fill it. Type 0 means confirm, with both trimmed values. Values passed to the setters before
 * onCreate are stored and applied when the views are built, and later calls write straight into
 * the fields.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils

/**
 * 设置骑行目标的弹窗
 */
class RidingGoalDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {

    private var listener: OnConfirmListener? = null
    /**
     * These hold values that arrive before the views exist, so initData can apply them.
     */
    private var mileageValue: String? = null
    private var timeValue: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_riding_goal)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        PublicUtils.setFont(context, findViewById(R.id.riding_goal_tv), "Italic")
        findViewById<TextView>(R.id.mileage_unit).text = if (isMi()) context.getString(R.string.mile) else context.getString(R.string.kilometer)
        mileageValue?.let {
            findViewById<EditText>(R.id.mileage_edit).setText(it)
        }
        timeValue?.let {
            findViewById<EditText>(R.id.time_edit).setText(it)
        }
        findViewById<EditText>(R.id.mileage_edit).setOnClickListener {
            // The tap passes empty strings because type 1 only reports which field was touched,
            // not any entered value.
            listener?.onConfirm("", "", 1, findViewById<EditText>(R.id.mileage_edit))
        }
        findViewById<EditText>(R.id.time_edit).setOnClickListener {
            listener?.onConfirm("", "", 2, findViewById<EditText>(R.id.time_edit))
        }
        findViewById<ImageView>(R.id.close_btn).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.confirm_target_btn).setOnClickListener {
            val mileage = findViewById<EditText>(R.id.mileage_edit).text.toString().trim()
            val time = findViewById<EditText>(R.id.time_edit).text.toString().trim()

            // Confirm needs at least one non-empty field. If both are empty, an error toast is
            // shown and the dialog stays open; otherwise the empty field is passed as "".
            if (TextUtils.isEmpty(mileage) && TextUtils.isEmpty(time)) {
                Kit.showErrorToast(R.string.not_null)
            } else {
                //至少有一项不为空
                listener?.onConfirm(mileage, time, 0, findViewById<TextView>(R.id.confirm_target_btn))
                // The dialog is dismissed only after the listener has received the values.
                dismiss()
            }
        }
    }

    private fun isMi(): Boolean {
        // The unit flag is found through the stored "current_device" string, giving the key
        // "<device>_is_it_mile". RideEndDialog instead uses the mac of the device passed to it.
        val stringNotSp = SpUtils.getStringNotSp("current_device")
        return SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", stringNotSp))
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    interface OnConfirmListener {
        fun onConfirm(mileage: String, time: String, type: Int, view: View)
    }

    fun setMileageValue(mileageValue: String) {
        this.mileageValue = mileageValue
        // Before the content view exists, the lookup finds no view, so ?. skips the call and
        // initData applies the stored value later.
        findViewById<EditText?>(R.id.mileage_edit)?.setText(mileageValue)
    }

    fun setTimeValue(timeValue: String) {
        this.timeValue = timeValue
        findViewById<EditText?>(R.id.time_edit)?.setText(timeValue)
    }
}
