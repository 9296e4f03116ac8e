/*
 * Shows a non-cancelable alert for either a rest reminder or a low-battery alarm built from an
 * MQTTBean, then looks up and shows the alarm's address and closes itself after a short countdown.
 * Callers pass the bean, the device list and the alert type through the public setData, which
 * stores them and starts the countdown. The views are filled by the private setData, either from
 * onCreate or at once when isUpdate is true. The single listener hears only the confirm button,
 * not the timed dismissal.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.utils.MyTagHandler
import com.calvadex.map.utils.AddressListener
import com.calvadex.map.utils.RideLocationUtils

class RemindAutoOffDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {

    private var listener: OnConfirmListener? = null
    /**
     * Chooses the alert: 1 is the rest reminder and 2 the low-battery alarm; any other value
     * leaves the title and text as laid out.
     */
    private var type =0
    private var deviceList = ArrayList<DeviceBean>()
    private var mqttBean: MQTTBean? = null
    private var countDownTimer: CountDownTimer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_remind)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            listener?.onIKnow()
            dismiss()
        }
        setData()
    }

    private fun setData() {
        // Without a bean nothing is filled in and no address lookup runs.
        if (mqttBean != null) {
            when (type) {
                1 -> {//休息提醒
                    findViewById<TextView>(R.id.title_tv).text = context.getString(R.string.rest_reminder_title)
                    findViewById<ImageView>(R.id.iv_logo).setImageResource(R.drawable.cup_logo)
                    // The value is wrapped in tag0 so that the MyTagHandler given to fromHtml can
                    // treat it separately, with main_color among its arguments.
                    val runDuration = "<tag0>" + mqttBean?.cyclingTime + "</tag0>"
                    var str = context.getString(R.string.rest_reminder_text)
                    str = String.format(str, runDuration)
                    findViewById<TextView>(R.id.remind_tv).text = Html.fromHtml(str, null, MyTagHandler(context, null, 1,R.color.main_color,false))
                }
                2 -> {//低电量提醒
                    findViewById<TextView>(R.id.title_tv).text = context.getString(R.string.low_battery_alarm)
                    findViewById<ImageView>(R.id.iv_logo).setImageResource(R.drawable.low_battery_img)
                    var deviceName = ""
                    // Takes the name of the first device whose imei equals the bean's device; if
                    // none matches, or the name is null, the text gets an empty name.
                    for (bean in deviceList) {
                        if (mqttBean?.device == bean.imei) {
                            deviceName = bean.name ?: ""
                            break
                        }
                    }
                    val deviceNameText = "<tag0>" + deviceName + "</tag0>"
                    var str = context.getString(R.string.low_battery_alarm_text)
                    str = String.format(str, deviceNameText)
                    findViewById<TextView>(R.id.remind_tv).text = Html.fromHtml(str, null, MyTagHandler(context, null, 1,R.color.main_color,false))
                }
            }
            findViewById<TextView>(R.id.remind_tv).isClickable = true
            findViewById<TextView>(R.id.remind_tv).movementMethod = LinkMovementMethod.getInstance();
            // The lookup runs for every type value, and its callback writes into
            // alarm_location_tv; a missing lat or lng is passed as an empty string.
            RideLocationUtils.getAddress(context, mqttBean?.lat ?: "", mqttBean?.lng
                    ?: "", object : AddressListener {
                override fun resultAddress(address: String) {
                    findViewById<TextView>(R.id.alarm_location_tv).text = address
                }
            })
        }
    }


    interface OnConfirmListener {
        fun onIKnow()
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    fun setData(bean: MQTTBean?, deviceList: ArrayList<DeviceBean>, isUpdate: Boolean,type: Int) {
        this.deviceList = deviceList
        this.mqttBean = bean
        this.type = type
        // Once the dialog is created, isUpdate refreshes the views at once; otherwise the views
        // change only when onCreate runs, so an already created dialog keeps showing its previous
        // alert.
        if (isUpdate) {
            setData()
        }
        // The countdown restarts on every call, even when nothing is redrawn.
        startCountdown()
    }


    private fun startCountdown() {//警报倒计时消失
        // Cancelling the earlier timer keeps one countdown running, so each new alert gets the
        // full four seconds.
        if (countDownTimer != null && countDownTimer != null) {
            countDownTimer?.cancel()
        }
        countDownTimer = object : CountDownTimer(4000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (findViewById<TextView>(R.id.tv_time) != null) {
                    // Integer division of the remaining milliseconds gives whole seconds, so 2500
                    // ms shows 2.
                    findViewById<TextView>(R.id.tv_time).text = (millisUntilFinished / 1000).toString()
                }
            }

            override fun onFinish() {
                // Dismisses the dialog without calling the listener.
                dismiss()
            }
        }
        countDownTimer?.start()
    }


}
