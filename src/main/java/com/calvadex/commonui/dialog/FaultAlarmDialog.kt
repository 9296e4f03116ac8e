/*
 * Shows a non-cancelable vehicle alert for an MQTT message, choosing the breakdown, offline or
 * online wording, icon and button layout from an integer type. The public setData stores the
 * message, device list, type and network flag, and the private setData renders them, either from
 * onCreate on first show or at once when isUpdate is true. The device name comes from matching the
 * message's device against each list entry's imei. Confirm hands the message to OnConfirmListener,
 * close, acknowledge and cancel all call onCancel, and every button then dismisses.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.MyTagHandler
import com.calvadex.map.utils.AddressListener
import com.calvadex.map.utils.RideLocationUtils
import kotlinx.android.synthetic.main.dialog_fault_alarm.*

class FaultAlarmDialog (context: Context?) : Dialog(context!!, R.style.myDialog) {
    private var listener: OnConfirmListener? = null
    // When true, the address row is shown and filled asynchronously from the message's
    // coordinates; otherwise the row is hidden.
    private var isNetwork = false
    private var mqttBean: MQTTBean? = null
    private var deviceList: ArrayList<DeviceBean> = ArrayList()
    // Only 1, 2 and 3 select a branch in setData; any other value leaves the icon, title and
    // description at their layout defaults.
    private var type = 0

    interface OnConfirmListener {
        fun onConfirm(bean:MQTTBean?)
        fun onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_fault_alarm)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        close_btn.setOnClickListener {
            listener?.onCancel()
            dismiss()
        }
        btn_i_know_str.setOnClickListener {
            listener?.onCancel()
            dismiss()
        }
        btn_cancel.setOnClickListener {
            listener?.onCancel()
            dismiss()
        }
        btn_confirm.setOnClickListener {
            listener?.onConfirm(mqttBean)
            dismiss()
        }
        setData()
    }

    private fun setData(){
        // Nothing is rendered while no message has been set, so every view keeps its layout
        // default.
        mqttBean?.apply {
            var deviceName = ""
            // The first entry whose imei equals the message's device wins; with no match the name
            // stays empty but is still wrapped in its tag.
            for (i in deviceList) {
                if (device == i.imei) {
                    deviceName = i.name ?: ""
                    break
                }
            }
            // These custom tags are not HTML, so Html.fromHtml hands them to MyTagHandler, which
            // styles the enclosed text.
            deviceName = "<tag0>$deviceName</tag0>"
            // 1 = breakdown, 3 = offline, 2 = online
            when (this@FaultAlarmDialog.type) {
                1 -> {
                    i_know_layout.visibility = View.GONE
                    confirm_layout.visibility = View.VISIBLE
                    // The local copies shadow the bean's own properties, so wrapping them in tags
                    // leaves the MQTTBean passed to onConfirm unchanged.
                    var errorInfo = errorInfo
                    errorInfo = "<tag1>$errorInfo</tag1>"
                    var errorCode = errorCode
                    errorCode = "<tag2>$errorCode</tag2>"
                    alarm_device_img.setImageResource(R.drawable.fault_bike_img)
                    title_tv.text = context.getString(R.string.vehicle_breakdown)
                    alarm_device_name_tv.text =
                        Html.fromHtml(
                            String.format(context.getString(R.string.fault_des), deviceName, errorInfo, errorCode),
                            null,
                            MyTagHandler(context, null, 3, R.color.main_color, false)
                        )
                }
                3 -> {
                    i_know_layout.visibility = View.GONE
                    confirm_layout.visibility = View.VISIBLE
                    alarm_device_img.setImageResource(R.drawable.vehicle_offline)
                    title_tv.text =  context.getString(R.string.vehicle_offline)
                    alarm_device_name_tv.text =
                        Html.fromHtml(
                            String.format(context.getString(R.string.offline_des), deviceName),
                            null,
                            MyTagHandler(context, null, 1, R.color.main_color, false)
                        )
                }
                2 -> {
                    i_know_layout.visibility = View.VISIBLE
                    confirm_layout.visibility = View.GONE
                    alarm_device_img.setImageResource(R.drawable.fault_bike_img)
                    title_tv.text = context.getString(R.string.vehicle_online)
                    alarm_device_name_tv.text =
                        Html.fromHtml(
                            String.format(context.getString(R.string.online_des), deviceName),
                            null,
                            MyTagHandler(context, null, 1, R.color.main_color, false)
                        )
                }
            }
            alarm_device_name_tv.isClickable = true
            // Without a movement method, clickable spans in the formatted description would not
            // receive taps.
            alarm_device_name_tv.movementMethod = LinkMovementMethod.getInstance()
            if (isNetwork) {
                alarm_location_layout.visibility = View.VISIBLE
                // Missing coordinates are sent as empty strings; the callback may arrive after
                // rendering and sets the address text whenever it fires.
                RideLocationUtils.getAddress(context, lat?:"", lng?:"", object : AddressListener {
                    override fun resultAddress(address: String) {
                        alarm_location_tv.text = address
                    }
                })
            } else {
                alarm_location_layout.visibility = View.GONE
            }
            // timestamp is read directly as seconds. A null or empty value falls back to now,
            // where for example 1700000000123 ms becomes 1700000000 s, and a non-numeric value
            // throws NumberFormatException.
            alarm_time_tv.text = CalendarUtils.s2Date( (if (TextUtils.isEmpty(timestamp)) System.currentTimeMillis() / 1000 else timestamp.toLong()), "yyyy-MM-dd HH:mm:ss")
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener;
    }

    fun setData(bean: MQTTBean?, deviceList:ArrayList<DeviceBean>, isUpdate:Boolean, type:Int, isNetwork: Boolean){
        this.deviceList = deviceList
        this.mqttBean = bean
        this.type = type
        this.isNetwork = isNetwork
        // With isUpdate false the new values only take effect when onCreate runs; with true the
        // already inflated views are redrawn at once.
        if (isUpdate){
            setData()
        }
    }
}
