/*
 * Presents an alarm delivered as an MQTTBean. The status code picks the title and icon, and the
 * matching DeviceBean supplies the name and whether the bell button shows. The coordinates are
 * turned into an address through a callback from RideLocationUtils, and the timestamp is
 * formatted. Data arrives through the public setData, which either leaves drawing to onCreate or
 * redraws at once. Confirm, cancel and bell forward to OnConfirmListener and dismiss, while the
 * close button only dismisses.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.MyTagHandler
import com.calvadex.map.utils.AddressListener
import com.calvadex.map.utils.RideLocationUtils
import kotlinx.android.synthetic.main.dialog_mobile_alarm_white.*

class NewMobileAlarmDialog(context: Context) : Dialog(context, R.style.myDialog) {
    private var listener: OnConfirmListener? = null
    // When null, setData draws nothing and confirm passes null to the listener.
    private var mqttBean: MQTTBean? = null
    private var deviceList: ArrayList<DeviceBean> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_mobile_alarm_white)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        // Closing skips the listener entirely, unlike the other three buttons.
        close_btn.setOnClickListener {
            dismiss()
        }
        btn_cancel.setOnClickListener { _ ->
            listener?.onCancel()
            dismiss()
        }
        btn_confirm.setOnClickListener {
            listener?.onConfirm(mqttBean)
            dismiss()
        }
        btn_alarm_bell.setOnClickListener {
            listener?.onAlarmBell()
            dismiss()
        }
        // Drawing happens after the listeners are attached, using whatever setData stored before
        // the dialog was first shown.
        setData()
    }

    private fun setData() {
        mqttBean?.let {
            title_tv.text = getAlarmType(it.status)
            iv_logo.setImageResource(getAlarmLogo(it.status))

            // Only the first device whose imei equals the alarm's device is used; with no match,
            // the name and bell visibility keep their previous values.
            for (device in deviceList) {
                if (it.device == device.imei) {
                    // Status "4" places the name inside the low-battery sentence between custom
                    // tag0 markers handled by MyTagHandler. Other statuses show the plain name,
                    // and a null name becomes empty.
                    if (it.status == "4") {
                        val tagHead = "<tag0>"
                        val tagRear = "</tag0>"
                        val format = context.getString(R.string.low_battery_alarm_text)
                        val deviceNameText =
                            String.format(format, tagHead + (device.name ?: "") + tagRear)
                        alarm_device_name_tv.text = Html.fromHtml(
                            deviceNameText, null, MyTagHandler(
                                context,
                                null,
                                1,
                                R.color.main_color,
                                false
                            )
                        )
                    } else {
                        alarm_device_name_tv.text = device.name ?: ""
                    }
                    // 仅类型为 "67" 的设备显示喇叭按钮
                    if (device.type == "67") {
                        btn_alarm_bell.visibility = View.VISIBLE
                    } else {
                        btn_alarm_bell.visibility = View.GONE
                    }
                    break
                }
            }
            // 获取地址
            RideLocationUtils.getAddress(
                context, it.lat?:"", it.lng?:"", object : AddressListener {
                    // The location row is hidden when the lookup yields an empty address and shown
                    // otherwise.
                    override fun resultAddress(address: String) {
                        location_tv.text = address
                        location_layout.visibility =
                            if (TextUtils.isEmpty(address)) View.GONE else View.VISIBLE
                    }
                })
            // The timestamp is read as seconds, matching the millisecond clock divided by 1000
            // that is used when it is empty; non-numeric text makes toLong throw
            // NumberFormatException.
            alarm_time_tv.text =
                CalendarUtils.s2Date(
                    if (TextUtils.isEmpty(it.timestamp)) System.currentTimeMillis() / 1000 else it.timestamp.toLong(),
                    "yyyy-MM-dd HH:mm:ss"
                )

        }
    }

    // Maps status codes to a title, e.g. "6" gives the_vehicle_is_lifted_up; null, empty, "1" and
    // unlisted codes such as "5" all fall back to mobile_alarm.
    private fun getAlarmType(status: String?): String {
        var alarmText = context.getString(R.string.mobile_alarm)
        if (!TextUtils.isEmpty(status)) {
            status?.let {
                alarmText = when (it) {
                    "1" -> context.getString(R.string.mobile_alarm)
                    "3" -> context.getString(R.string.remove_the_alarm)
                    "2" -> context.getString(R.string.falling_to_the_ground)
                    "4" -> context.getString(R.string.low_battery_alarm)
                    "6" -> context.getString(R.string.the_vehicle_is_lifted_up)
                    "7" -> context.getString(R.string.clear_the_illegal_dismantling_alarm)
                    else -> context.getString(R.string.mobile_alarm)
                }
            }
        }
        return alarmText
    }

    // Uses the same codes as getAlarmType, so icon and title stay paired; any code without a title
    // of its own gets move_alarm_orange.
    private fun getAlarmLogo(status: String?): Int {
        var resId = R.drawable.move_alarm_orange
        if (!TextUtils.isEmpty(status)) {
            status?.let {
                resId = when (it) {
                    "1" -> R.drawable.move_alarm_orange
                    "3" -> R.drawable.pull_down_img
                    "2" -> R.drawable.falling_alarm_img
                    "4" -> R.drawable.low_battery_img
                    "6" -> R.drawable.lift_up_img
                    "7" -> R.drawable.clear_the_illegal_dismantling_alarm
                    else -> R.drawable.move_alarm_orange
                }
            }
        }
        return resId
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    // Replaces both fields. With isUpdate true the views are redrawn immediately, which an already
    // created dialog needs because onCreate does not run again; false leaves drawing to the first
    // onCreate.
    fun setData(mqttBean: MQTTBean?, deviceList: ArrayList<DeviceBean>, isUpdate: Boolean) {
        this.deviceList = deviceList
        this.mqttBean = mqttBean
        if (isUpdate) {
            setData()
        }
    }

    interface OnConfirmListener {
        /**
         * Receives the same mqttBean the dialog displayed, possibly null.
         */
        fun onConfirm(mqttBean: MQTTBean?)
        fun onCancel()
        fun onAlarmBell()
    }
}
