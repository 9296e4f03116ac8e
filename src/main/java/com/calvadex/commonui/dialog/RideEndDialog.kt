/*
 * Shows a non-cancellable summary after a ride, built from values the caller supplies first. The
 * caller must call setDevice and setDistance before the dialog is created, because initData reads
 * those values once to choose the icon, the units and the description text. If no device is set,
 * the icon and description are left unfilled, but the buttons still work. The description is HTML
 * whose custom tags are styled by MyTagHandler. The close and share buttons clear isAuToClose,
 * which stops the five-second timer started by init from dismissing the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.MyTagHandler
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils

/**
 * 骑行结束后的弹窗
 */
class RideEndDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {
    private var listener: OnConfirmListener? = null
    //屏幕固件上报的当前骑行时间
    private var currentFWRideTime: Int = 0

    //当前骑行里程 单位km
    private var currentRideDistance = ""
    private var currentAverageSpeed = ""
    private var currentCode = 0

    //是否应该自动关闭
    private var isAuToClose = true
    private var deviceBean: DeviceBean? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_ride_end)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        PublicUtils.setFont(context, findViewById(R.id.ride_end_tv), "Italic")
        deviceBean?.run {
            // The mile setting is stored per device under the key "<mac>_is_it_mile", and a null
            // mac gives the key "_is_it_mile".
            val isMi = SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", deviceBean?.mac ?: ""))
            findViewById<ImageView>(R.id.device_img).setImageResource(DeviceManager.getDeviceIcon(deviceBean?.typeKey ?: ""))
            var mCurrentFWRideTime = currentFWRideTime
            // The ride time is raised to at least 1, so a reported time of 0 or a negative time is
            // shown as 1.
            if (mCurrentFWRideTime <= 0) mCurrentFWRideTime = 1
            // The distance is rounded to two decimals and becomes "0" if rounding returns null.
            // The speed is used exactly as received.
            var ridingDistance = PublicUtils.doubleRetainTwo(PublicUtils.toDouble(currentRideDistance)) ?: "0"
            var ridingSpeed = currentAverageSpeed
            // kmDes holds the ride time, not a distance. Each value gets its own tag so
            // MyTagHandler can style it separately.
            var kmDes = "<tag0>$mCurrentFWRideTime</tag0>"
            var mileDes = ""
            var speedDes = ""
            // In mile mode, both the km distance and the km/h speed go through kilometerToMile and
            // are labelled with mile units.
            if (isMi) {
                mileDes = "<tag1>${PublicUtils.kilometerToMile(ridingDistance)} ${context.getString(R.string.mile)}</tag1>"
                speedDes = "<tag2>${PublicUtils.kilometerToMile(ridingSpeed)} ${context.getString(R.string.mi_h)}</tag2>"
            } else {
                mileDes = "<tag1>$ridingDistance ${context.getString(R.string.kilometer)}</tag1>"
                speedDes = "<tag2>$ridingSpeed ${context.getString(R.string.km_h)}</tag2>"
            }
            // The distance is in km, so it is multiplied by 1000 and compared with 200 metres. For
            // example, "0.15" gives 150, which takes the short branch: only the time is formatted
            // and the less_than_200 note is shown.
            if ((PublicUtils.toDouble(currentRideDistance) * 1000) >= 200) {
                val des = String.format(context.getString(R.string.ride_end_description), kmDes, mileDes, speedDes)
                // Here MyTagHandler gets the integer 3 for the three tagged values, while the
                // short branch passes 1 for its single tag.
                findViewById<TextView>(R.id.ride_end_description_tv).setText(Html.fromHtml(des, null,
                        MyTagHandler(context, null, 3, R.color.main_color, false)))
                findViewById<TextView>(R.id.less_than_200_des_tv).visibility = View.GONE
            } else {
                val des = String.format(context.getString(R.string.ride_end_description_2), kmDes)
                findViewById<TextView>(R.id.ride_end_description_tv).setText(Html.fromHtml(des, null,
                        MyTagHandler(context, null, 1, R.color.main_color, false)))
                findViewById<TextView>(R.id.less_than_200_des_tv).visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.ride_end_description_tv).isClickable = true
            // LinkMovementMethod makes links in the rendered HTML respond to taps.
            findViewById<TextView>(R.id.ride_end_description_tv).movementMethod = LinkMovementMethod.getInstance()
        }
        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            isAuToClose = false
            dismiss()
        }
        findViewById<TextView>(R.id.share_friends_btn).setOnClickListener {
            // Sharing leaves the dialog open, so the flag must be cleared or the pending timer
            // could close it while the listener runs.
            isAuToClose = false
            listener?.onConfirm()
        }
        init()
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this@RideEndDialog.listener = listener
    }

    interface OnConfirmListener {
        fun onConfirm()
    }

    fun setDevice(deviceBean: DeviceBean?){
        this@RideEndDialog.deviceBean = deviceBean
    }

    /**
     * The distance is expected in km as a numeric string. These values only take effect if set
     * before onCreate.
     */
    fun setDistance(distance: String, fwRideTime: Int, averageSpeed: String, code: Int) {
        this@RideEndDialog.currentRideDistance = distance
        this@RideEndDialog.currentFWRideTime = fwRideTime
        this@RideEndDialog.currentAverageSpeed = averageSpeed
        this@RideEndDialog.currentCode = code
    }

    fun init() {
        isAuToClose = true
        // Each call resets the flag to true and adds another five-second timer that is never
        // cancelled. An earlier timer can therefore also dismiss the dialog once the flag is back
        // on. The no-argument Handler uses the looper of the calling thread.
        Handler().postDelayed({
            if (this.isAuToClose) dismiss()
        }, 5000L)
    }
}
