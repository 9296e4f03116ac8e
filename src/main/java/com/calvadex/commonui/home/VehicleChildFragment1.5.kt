package com.calvadex.commonui.home

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.LastRideDataBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.utils.RideLocationUtils

class VehicleChildFragment1 : BaseFragment(), RealTimeProcess.RealtimeProcessListener {

    internal var deviceBean: DeviceBean? = null

    private var curentAntiTheftMode = false
    private var isReportLowBattery = false
    internal var currentRideLightStatus = false

    private val UPDATE_CAPACITY_STATUS = 0x02

    private val menuKey = arrayListOf<String>()

    private var isFirst = false

    internal var mileageTarget = 0.0
    internal var timeTarget = 0.0

    private var startTotalMileage: String? = null
    private var endTotalMileage: String? = null
    private var startTotalCalorie: String? = null
    private var endTotalCalorie: String? = null
    private var totalRideTime: String? = null
    private var currentRidePower: String? = null
    private var currentRideSpeed: String? = null
    internal var currentRideDistance: String? = null
    private var totalMileage: String? = null
    private var averageSpeed: String? = null
    private var maxSpeed: String? = null
    internal var calories: String? = null
    private var totalCalories: String? = null
    private var currentGpsNumber: String? = null
    private var currentSignalNumber: String? = null
    private var emainingMileage: String? = null
    private var duration: String? = null

    // Receives the low-battery report message (what == 2)
    internal val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                UPDATE_CAPACITY_STATUS -> {
                    getDeviceViewModel().getRideData(
                        deviceBean?.imei ?: "",
                        deviceBean?.type ?: "",
                        "2"
                    )
                }
            }
        }
    }

    private fun handlerLastRideData(lastRideDataBean: LastRideDataBean) {
        //保存当前请求的骑车记录的ID
        SpUtils.putNotSp(
            (lastRideDataBean.imei ?: "") + "recordId",
            lastRideDataBean.id ?: ""
        )
        // The fallback reads currentRideDistance before this method overwrites it further down, so
        // it still holds the previous distance. A missing or non-positive server value falls back
        // to it.
        if (TextUtils.isEmpty(lastRideDataBean.startTotalMileage)) {
            startTotalMileage = currentRideDistance
        } else {
            startTotalMileage =
                if (PublicUtils.toDouble(lastRideDataBean.startTotalMileage) > 0)
                    lastRideDataBean.startTotalMileage
                else
                    currentRideDistance
        }
        endTotalMileage = lastRideDataBean.endTotalMileage
        startTotalCalorie = lastRideDataBean.startTotalCalorie
        endTotalCalorie = lastRideDataBean.endTotalCalorie

        SpUtils.putNotSp(
            "${deviceBean?.mac ?: ""}_ride_status",
            lastRideDataBean.rideStatus ?: ""
        )
        // Any status other than "1", including empty, ends the ride locally. A null deviceBean
        // means neither branch does anything.
        if (lastRideDataBean.rideStatus == "1") {
            riding(lastRideDataBean)
        } else {
            deviceBean?.let {
                endRide(it, -1, false)
            }
        }

        // Server values fill the live fields only when the device type is not one that connects
        // directly. Otherwise these fields are left as they were.
        if (!DeviceManager.typeIsConnect(deviceBean)) {
            currentRideLightStatus = if (TextUtils.isEmpty(lastRideDataBean.lightModel)) {
                false
            } else {
                lastRideDataBean.lightModel == "1"
            }
            currentRidePower =
                if (TextUtils.isEmpty(lastRideDataBean.scooterPower)) "0" else lastRideDataBean.scooterPower
            currentRideDistance = if (TextUtils.isEmpty(lastRideDataBean.ridingMileage)) {
                "0.00"
            } else {
                PublicUtils.doubleRetainTwo(lastRideDataBean.ridingMileage.toDouble()) ?: "0.00"
            }
            currentRideSpeed = if (TextUtils.isEmpty(lastRideDataBean.speed)) {
                "0.00"
            } else {
                PublicUtils.doubleRetainTwo(lastRideDataBean.speed.toDouble()) ?: "0.00"
            }
            // These exact strings display as "--" instead of a number. A value such as "655.0"
            // does not match and is formatted normally.
            emainingMileage =
                if (TextUtils.isEmpty(lastRideDataBean.remainMileage) || lastRideDataBean.remainMileage == "0"
                    || lastRideDataBean.remainMileage == "65535" || lastRideDataBean.remainMileage == "655"
                    || lastRideDataBean.remainMileage == "655.35"
                ) {
                    "--"
                } else {
                    PublicUtils.doubleRetainTwo(lastRideDataBean.remainMileage.toDouble()) ?: "--"

                }
            totalMileage =
                if (TextUtils.isEmpty(lastRideDataBean.totalMileage)) "0" else lastRideDataBean.totalMileage
            averageSpeed = if (TextUtils.isEmpty(lastRideDataBean.avgSpeed)) {
                "0.00"
            } else {
                PublicUtils.doubleRetainTwo(lastRideDataBean.avgSpeed.toDouble()) ?: "0.00"
            }
            maxSpeed = if (TextUtils.isEmpty(lastRideDataBean.maxSpeed)) {
                "0.00"
            } else {
                PublicUtils.doubleRetainTwo(lastRideDataBean.maxSpeed.toDouble()) ?: "0.00"
            }
            calories = if (TextUtils.isEmpty(lastRideDataBean.calorie)) "0" else lastRideDataBean.calorie
            totalCalories =
                if (TextUtils.isEmpty(lastRideDataBean.totalCalorie)) "0" else lastRideDataBean.totalCalorie
            duration = if (TextUtils.isEmpty(lastRideDataBean.duration)) "0" else lastRideDataBean.duration
            // The stored totalDuration is multiplied by 60 before formatting. For example, "90" is
            // passed as 5400 and an empty value as 0.
            totalRideTime = getTotalRideTime(
                (if (TextUtils.isEmpty(lastRideDataBean.totalDuration)) "0" else lastRideDataBean.totalDuration).toLong() * 60
            )

            setRideData()

            broadcastRideData()
        }

    }

    private fun showMenuKey() {

        showKey(
            requireView().findViewById(R.id.recharge_mileage_layout),
            requireView().findViewById(R.id.placeholder_recharge_mileage_tv),
            "remainMileage"
        )
        showKey(
            requireView().findViewById(R.id.power_layout),
            requireView().findViewById(R.id.placeholder_power_tv),
            "scooterPower"
        )
        showKey(
            requireView().findViewById(R.id.single_mileage_layout),
            requireView().findViewById(R.id.placeholder_single_mileage_tv),
            "ridingMileage"
        )
        showKey(
            requireView().findViewById(R.id.max_speed_layout),
            requireView().findViewById(R.id.placeholder_max_speed_tv),
            "maxSpeed"
        )
        showKey(
            requireView().findViewById(R.id.average_speed_layout),
            requireView().findViewById(R.id.placeholder_average_speed_tv),
            "avgSpeed"
        )
        showKey(
            requireView().findViewById(R.id.total_mileage_layout),
            requireView().findViewById(R.id.placeholder_total_mileage_tv),
            "totalMileage"
        )
        showKey(
            requireView().findViewById(R.id.ride_time_layout),
            requireView().findViewById(R.id.placeholder_ride_time_tv),
            "duration"
        )
        showKey(
            requireView().findViewById(R.id.calories_layout),
            requireView().findViewById(R.id.placeholder_calories_tv),
            "calorie"
        )

    }

    private fun showKey(ll: LinearLayout, tv: TextView, key: String) {
        // For this lock type, only the power item is shown and every other item shows its
        // placeholder, whatever menuKey holds.
        if (deviceBean?.typeKey == "Cable_Lock_Ble_V1") {
            ll.visibility = if (key == "scooterPower") View.VISIBLE else View.INVISIBLE
            tv.visibility = if (key != "scooterPower") View.VISIBLE else View.GONE
        } else {
            // INVISIBLE keeps the item's space in the row. The placeholder takes over for keys not
            // in menuKey and is GONE otherwise.
            ll.visibility = if (menuKey.contains(key)) View.VISIBLE else View.INVISIBLE
            tv.visibility =
                if (!menuKey.contains(key)) View.VISIBLE else View.GONE
        }
    }

    private fun riding(lastRideDataBean: LastRideDataBean) {
        //开始骑行
        deviceBean?.let {
            // This stays 0 when startDate is empty, so a zero unlock timestamp is stored in that
            // case.
            var rideTime = 0L
            if (!TextUtils.isEmpty(lastRideDataBean.startDate)) {
                // startDate is treated as seconds and scaled to milliseconds. For example,
                // 1700000000 becomes 1700000000000.
                rideTime = lastRideDataBean.startDate.toLong() * 1000
                LogUtils.i(
                    "VehicleChildFragment1",
                    "----------------服务器返回开锁时间--------------   $rideTime"
                )
            }
            SpUtils.putNotSp(
                "${it.mac ?: ""}_ride_unlock_timestamp",
                rideTime
            )
            // Location tracking is started only when no ride is being tracked. If it is already
            // running, this mac is added to it, so one tracking session can serve several devices.
            // A mac that is already riding is skipped.
            if (!RideLocationUtils.isRide(it.mac)) {
                if (!RideLocationUtils.isStartLocation()) {
                    RideLocationUtils.startRide(requireContext(), it.mac)
                } else {
                    RideLocationUtils.addRide(it.mac)
                }
            }
            startTimer()
        }
    }

    private fun showAntiTheftStatus(open: Boolean) {
        if (open) {
            requireView().findViewById<ImageView>(R.id.unlock_img)
                ?.setImageResource(R.drawable.lock)

            requireView().findViewById<TextView>(R.id.unlock_tv)?.apply {
                text = getString(R.string.lock)
            }

        } else {
            requireView().findViewById<ImageView>(R.id.unlock_img)
                ?.setImageResource(R.drawable.unlock)

            requireView().findViewById<TextView>(R.id.unlock_tv)?.apply {
                text = getString(R.string.unlock)
            }
        }
    }

    /**
     * 电池电量过低上报
     */
    private fun reportLowBattery(value: Int) {
        // This reports at most once per low-battery episode. Only stopReportLowBattery clears the
        // flag, so repeated readings below 20 send nothing new.
        if (value < 20 && !isReportLowBattery) {
            handler.sendEmptyMessage(2)
            isReportLowBattery = true
        }
    }

    /**
     * 取消上报-电池电量过低
     */
    private fun stopReportLowBattery() {
        isReportLowBattery = false
        // This also drops a report message that was queued but not yet handled.
        handler.removeMessages(2)
    }

    /**
     * 设置车的配置
     */
    private fun setScooterConfig(headlight: Int, drive: Int, model: Int) {
        if (DeviceManager.isOperable(requireContext(), deviceBean?.mac, true)) {
            // Config changes are refused while anti-theft mode is on. If no session exists or the
            // session is not connected, nothing is sent and no toast is shown.
            if (!curentAntiTheftMode) {
                DeviceManager.getSession(deviceBean?.mac ?: "")?.let {
                    if (it.isConnect) {
                        getScooterViewModel().setScooterConfig(it, headlight, drive, model)
                    }
                }
            } else {
                Kit.showErrorToast(R.string.please_unlock)
            }
        }
    }

    internal fun checkDevice(device: DeviceBean) {
        // The device is stored first, because the lock status written below reads deviceBean
        // rather than the parameter.
        deviceBean = device
        showView(device.typeKey ?: "")
        subscribeSingleImei(device.imei ?: "")
        SpUtils.putNotSp("current_device", device.mac)
        // The alarm bell control only appears for device type "67".
        if (device.type == "67") {
            requireView().findViewById<LinearLayout>(R.id.alarm_bell_layout)?.visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.alarm_bell_layout)?.visibility =
                View.GONE
        }
        SpUtils.putNotSp(
            "${device.mac ?: ""}_lock_status",
            (deviceBean?.status?.toInt() ?: 0)
        )
        BusUtils.post(CommonEvent(28, null))
        BusUtils.post(CommonEvent(33, null))
        getDeviceViewModel().getRideData(
            device.imei ?: "", device.type ?: "",
            "2"
        )
        // Ride targets are cleared on every device switch, so a target set for the previous device
        // does not carry over.
        mileageTarget = 0.0
        timeTarget = 0.0
        deviceBean?.let {
            LogUtils.i("VehicleChildFragment1", "------------------------------   ${it.status}   ${it.mac}")
            if (it.status == "1") {
                setUnlockBtn(true)
                // For status "1", the lock-success flag is reset before connecting. connectBle
                // runs in both branches.
                SpUtils.putNotSp("${it.mac ?: ""}_is_lock_success", false)
                connectBle(isFirst)
            } else {
                setUnlockBtn(false)
                connectBle(isFirst)
            }
            // GPS and signal counts come from the device record only for types that are not
            // connected directly. Empty values show as "0".
            if (!DeviceManager.typeIsConnect(it)) {
                currentGpsNumber = if (TextUtils.isEmpty(it.gpsNumber)) "0" else it.gpsNumber
                currentSignalNumber = if (TextUtils.isEmpty(it.gsm)) "0" else it.gsm
                setGPSNum()
                setSignalNum()
            }
            setStatus()
            showRideTarget(it)
        }
    }
}
