/*
 * Shows a non-cancelable alert when a device enters or leaves a fence, built from an MQTTBean and
 * a device list passed through the public setData. onCreate inflates the layout and calls
 * initData, which wires the buttons and then fills the views through the private setData, so data
 * stored before show() is drawn on creation. Passing isUpdate as true redraws a dialog that has
 * already been created. The confirm button hands the same MQTTBean back to the listener.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.MyTagHandler
import com.calvadex.map.utils.AddressListener
import com.calvadex.map.utils.RideLocationUtils

/**
 * 围栏告警弹窗
 */
class FenceAlarmDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {

    /**
     * Null until setData is called; while it is null the private setData draws nothing and the
     * layout keeps its defaults.
     */
    private var mqttBean: MQTTBean? = null
    private var deviceList = ArrayList<DeviceBean>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_fence_alarm)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        // Closing only dismisses the dialog; unlike the two buttons below, it does not notify the
        // listener.
        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            dismiss()
        }

        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            listener?.onCancel()
            dismiss()
        }

        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            listener?.onConfirm(mqttBean)
            dismiss()
        }

        setData()
    }

    private fun setData() {
        if (mqttBean == null) {
            return
        }

        // 取第一个匹配的设备名称
        var deviceName = ""
        // With no matching imei, or a null name, the name stays empty but the description is still
        // built.
        for (device in deviceList) {
            if (mqttBean!!.device == device.imei) {
                deviceName = device.name ?: ""
                break
            }
        }

        val tag0 = "<tag0>$deviceName</tag0>"
        val tag1 = "<tag1>${mqttBean!!.enclosureName}</tag1>"
        // Only "entry" and "leave" set the icon, title and description; any other type leaves them
        // as the layout has them, while location and time are still filled.
        when (mqttBean!!.type) {
            "entry" -> {
                // 进入围栏
                findViewById<ImageView>(R.id.alarm_device_img).setImageResource(R.drawable.enter_fence)
                findViewById<TextView>(R.id.title_tv).text = context.getString(R.string.enter_the_fence)
                // The string resource gets the tagged device name as its first argument and the
                // tagged fence name as its second.
                val nameValue = String.format(context.getString(R.string.enter_fence_des), tag0, tag1)
                findViewById<TextView>(R.id.alarm_device_name_tv).text =
                    Html.fromHtml(nameValue, null, MyTagHandler(context, null, 2, R.color.main_color, false))
            }

            "leave" -> {
                // 离开围栏
                findViewById<ImageView>(R.id.alarm_device_img).setImageResource(R.drawable.leave_fence)
                findViewById<TextView>(R.id.title_tv).text = context.getString(R.string.leave_the_fence)
                val nameValue = String.format(context.getString(R.string.leave_fence_des), tag0, tag1)
                findViewById<TextView>(R.id.alarm_device_name_tv).text =
                    Html.fromHtml(nameValue, null, MyTagHandler(context, null, 2, R.color.main_color, false))
            }
        }
        findViewById<TextView>(R.id.alarm_device_name_tv).apply {
            isClickable = true
            movementMethod = LinkMovementMethod.getInstance()
        }

        // The address arrives through the callback, so the location text may be set after the
        // rest; null coordinates are sent as empty strings.
        RideLocationUtils.getAddress(
            context,
            mqttBean!!.lat ?: "",
            mqttBean!!.lng ?: "",
            object : AddressListener {
                override fun resultAddress(address: String) {
                    findViewById<TextView>(R.id.alarm_location_tv).text = address
                }
            })

        // The timestamp is treated as seconds; when it is null or empty, the current time is used,
        // e.g. 1,234,567,000 ms becomes 1,234,567 s.
        val time = if (TextUtils.isEmpty(mqttBean!!.timestamp)) {
            System.currentTimeMillis() / 1000
        } else {
            mqttBean!!.timestamp!!.toLong()
        }
        findViewById<TextView>(R.id.alarm_time_tv).text = CalendarUtils.s2Date(time, "yyyy-MM-dd HH:mm:ss")
    }

    interface OnConfirmListener {
        fun onCancel()
        fun onConfirm(bean: MQTTBean?)
    }

    private var listener: OnConfirmListener? = null

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    /**
     * With isUpdate true the views are refreshed at once, which needs the content view to exist
     * already; otherwise the stored values are drawn in onCreate.
     */
    fun setData(bean: MQTTBean?, deviceList: ArrayList<DeviceBean>, isUpdate: Boolean) {
        this.deviceList = deviceList
        mqttBean = bean
        if (isUpdate) {
            setData()
        }
    }
}
