package com.calvadex.commonui.home

import com.calvadex.commonui.R
import com.calvadex.commonui.dialog.RideEndDialog
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.EndRideBean
import com.calvadex.commonutils.network.bean.PushBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.ShareUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.utils.RideLocationUtils
import com.soltavex.support.ble.utils.BufferBuilder2
import org.greenrobot.eventbus.Subscribe

class VehicleChildFragment1 : BaseFragment(), RealTimeProcess.RealtimeProcessListener {
    private val handler = VehicleChildHandler()
    var deviceBean: DeviceBean? = null

    private var alarmReceiver: AlarmReceiver? = null

    private var mVehicleErrorCode = 0

    private var isFirst = true


    private fun uploadRideDataResult(it: MyResult<EndRideBean>?) {
        it?.error?.let { error ->
            Kit.showErrorToast(error.toInt())
        }

        it?.success?.let { data ->
            LogUtils.i(
                "DeviceRepository",
                "-------------------------------  走了上传骑行数据结果  "
            )
            // Marks this vehicle's ride as no longer "1", so startTimer, checkEndRide and
            // checkErrorEndRide stop treating it as riding.
            SpUtils.putNotSp("${deviceBean?.mac ?: ""}_ride_status", "7")
            rideStatusReport(0)
            // For extraData 1203, 1204 and 1205, endRide is skipped: no end dialog, no target
            // reset, and the location ride is not stopped.
            if (data.extraData == 1203
                || data.extraData == 1204
                || data.extraData == 1205){
            }else{
                deviceBean?.apply {
                    endRide(this, data.code, true)
                }
            }
        }

    }

    fun setScreenOn(isOpen: Boolean) {
        SpUtils.putNotSp("is_always_on", isOpen)
        getPersonalViewModel().modifySettingSwitch(
            if (isOpen) "1" else "0",
            "",
            "",
            ""
        )
        // The event is posted for both true and false.
        isOpen.let {
            BusUtils.post(CommonEvent(5, null))
        }
    }



    private fun handlerScooterLockResult(device: DeviceBean, isUnlock: Boolean) {
        // This flag is set again on every lock result, whether the scooter was locked or unlocked.
        isErrorRepeatReminder = true
        setUnlockBtn(isUnlock)
        if (isUnlock) {
            refreshDeviceStatus("1", device)
        }else if (!isUnlock) {
            refreshDeviceStatus("0", device)
            // Locking posts event 39 only when this vehicle's ride status is "1".
            checkEndRide(device.mac)
        }
    }


    private fun refreshDeviceStatus(status: String, device: DeviceBean) {
        // The same mac can appear both as the current device and in deviceList, so both copies get
        // the new status.
        if (deviceBean?.mac == device.mac) {
            deviceBean?.status = status
        }
        deviceList.forEach {
            if (it.mac == device.mac) {
                it.status = status
            }
        }
    }

    var isErrorRepeatReminder = false

    var mileageTarget: Double = 0.0

    var timeTarget: Double = 0.0

    private var totalDistance = 0.0

    //使用时长 秒
    var useTimestamp: Long = 0

    //地图部分数据--------------
    private var mapRideDistance: String = "0.00"
    private var mapMaxSpeed: String = "0.00"
    private var mapAverageSpeed: String = "0.00"
    private var mapCalories: String = "0"

    private var startTotalMileage: String = "-1"
    private var endTotalMileage: String = "0.00"

    private var startTotalCalorie: String = "0"
    private var endTotalCalorie: String = "0"

    /**
     * 结束逻辑
     */
    fun endRide(
        device: DeviceBean,
        code: Int,
        isShow: Boolean
    ) {
        saveRideTarget(device, "0.00", "0.00")
        // The dialog must be built before the unlock timestamp is cleared below, because it
        // measures ride minutes from that timestamp.
        if (isShow) showRideEndDialog(device, code)
        SpUtils.putNotSp("${device.mac ?: ""}_ride_unlock_timestamp", 0L)
        BusUtils.post(CommonEvent(33, null))
        clearMapRideData()
        RideLocationUtils.stopRide(device.mac ?: "")
        SpUtils.putNotSp("${device.mac ?: ""}_ride_location_mqtt", "")
        LogUtils.i(
            "VehicleChildFragment1",
            "----------------清除了开锁时间--------------  ${SpUtils.getLongNotSp("${device.mac ?: ""}_ride_unlock_timestamp")} "
        )
    }

    /**
     * Resets every map field to its initial value, including the "-1" start mileage.
     */
    fun clearMapRideData() {
        mapRideDistance = "0.00"
        mapMaxSpeed = "0.00"
        mapAverageSpeed = "0.00"
        mapCalories = "0"
        startTotalMileage = "-1"
        endTotalMileage = "0.00"
        startTotalCalorie = "0"
        endTotalCalorie = "0"
        totalDistance = 0.00
    }

    private fun showRideEndDialog(device: DeviceBean, code: Int) {
        mileageTarget = 0.0
        timeTarget = 0.0
        LogUtils.i(
            "VehicleChildFragment1",
            "----------------开锁时间-----1111---------  ${SpUtils.getLongNotSp("${device.mac ?: ""}_ride_unlock_timestamp")} "
        )
        // This gives whole minutes since unlock, rounded down. For example, 150000 ms gives 2.
        val result = (System.currentTimeMillis() - SpUtils.getLongNotSp("${device.mac}_ride_unlock_timestamp")) / 1000 / 60

        val dialog = RideEndDialog(requireContext())
        dialog.setDevice(device)
        dialog.setDistance(
            mapRideDistance,
            result.toInt(),
            mapAverageSpeed,
            code
        )
        dialog.setOnConfirmListener(object : RideEndDialog.OnConfirmListener {
            override fun onConfirm() {
                //骑行结束时分享
                share()
                dialog.dismiss()

            }
        })
        dialog.show()
    }

    /**
     * 分享截图内容
     * 当前页面是地图界面时，交给地图界面处理分享；否则截图并保存图片，然后调起第三方分享
     */
    private fun share() {
        // The host activity must be MainActivity, or this cast throws.
        val mainActivity = activity as MainActivity
        // On tab 1, sharing is handed off to the map screen with the main layout.
        if (mainActivity.getCurrentIndex() == 1) {
            BusUtils.post(CommonEvent(34, mainActivity.getMainLayout()))
        } else {
            //截图
            val bitmap = PublicUtils.screenshot(requireActivity())
            //保存图片
            val path =
                PublicUtils.saveImageToGallery(requireContext(), bitmap)
            //分享
            ShareUtils.shareImage(requireContext(), path ?: "", getString(R.string.sharing))
        }
    }




    private fun startTimer() {
        // The elvis operator binds tighter than ==, so a missing status counts as "0" and the
        // timer does not start.
        if (SpUtils.getStringNotSp("${deviceBean?.mac ?: ""}_ride_status") ?: "0" == "1") {
            // Drops any pending tick so two timer loops never run at once.
            clearHandler()
            if (RideLocationUtils.isRide(deviceBean?.mac ?: "")) {
                val timeStamp = System.currentTimeMillis()
                val startTime = RideLocationUtils.getData(deviceBean?.mac ?: "")?.startTime
                // This relies on isRide meaning getData holds a start time, because the !! throws
                // on null. Milliseconds become seconds, so 90500 becomes 90.
                useTimestamp = (timeStamp - startTime!!) / 1000
                // A start time later than the current clock is clamped to zero.
                if (useTimestamp < 0) {
                    useTimestamp = 0
                }
                handler.sendEmptyMessage(0)
            } else {
                handler.sendEmptyMessage(1)
            }
        }
    }


    private var deviceList = arrayListOf<DeviceBean>()


    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        // The is_unlock flag only controls dialogs and toasts. Messages 8 and 9 are sent either
        // way.
        val connected = SpUtils.getBooleanSp("is_unlock")
        when (event.status) {
            1 -> {
                // isFirst is cleared on the final states 1, 4, 6 and 7, but not on 2 (connecting)
                // or 3.
                isFirst = false
                if (connected) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
                }
                handler.sendEmptyMessage(8)
            }
            3 -> {
                if (connected) {
                    Kit.showSuccessToast(R.string.connected)
                }
            }
            4 -> {
                isFirst = false
                if (connected) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_support)
                }
            }
            7 -> {
                isFirst = false
                if (connected) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_found)
                }
            }
            2 -> {
                if (connected) {
                    BLEConnectDialog.show(context, getString(R.string.connecting))
                }
            }
            6 -> {
                isFirst = false
                if (connected) {
                    BLEConnectDialog.dismiss()
                }
                handler.sendEmptyMessage(9)
            }

        }

    }

    fun handlerBLeDisconnected() {
        mVehicleErrorCode = 0
        //关闭升级
        closeFirmwareUpgradeDialog()

        broadcastRideData()
        stopReportLowBattery()
        setStatus()
        deviceBean?.let {
            if (SpUtils.getBooleanNotSp("${it.mac ?: ""}alarm")) {
                BusUtils.post(
                    CommonEvent(
                        9,
                        PushBean(
                            "",
                            getString(R.string.ble_notification_title),
                            getString(R.string.ble_notification_content),
                            ""
                        )
                    )
                )
            }
        }
        checkEndRide(deviceBean?.mac ?: "")
    }


    /**
     * A null mac becomes "null" in the key through the string template.
     */
    private fun checkEndRide(mac: String?) {
        //判断当前车辆是否是骑行状态
        val status = SpUtils.getStringNotSp("${mac}_ride_status")

        if (status == "1") {
            BusUtils.post(CommonEvent(39, null))
        }
    }

    fun handlerBleReady() {
        broadcastRideData()
        // Message 10 is posted 5 seconds after the BLE connection is ready.
        handler.sendEmptyMessageDelayed(10, 5000)

        setStatus()
        when (deviceBean?.typeKey) {
            "Cable_Lock_Ble_V1" -> {
                getCableLockViewModel().handlerLockStatus(
                    requireContext(),
                    deviceBean!!, getDeviceViewModel()
                )
            }


            "SoofunEBike_V1", "SoofunEBike_Ble_V1", "SoofunEBike_Circle_Ble_V1" -> {

                handler.sendEmptyMessage(11)

                DeviceManager.getSession(deviceBean?.mac)?.let {

                    // The time zone offset in hours is sent as signed seconds, so zones west of
                    // UTC stay negative. For example, +8 becomes 28800.
                    val ba: ByteArray = BufferBuilder2().putS32(CalendarUtils.getTimeZone() * 3600).buffer()
                    getScooterViewModel().writeDataToMeter(it,0x10, 0x42, ba)

                    // The current Unix time is sent in seconds as an unsigned 32-bit value.
                    val ba0: ByteArray = BufferBuilder2().putU32(System.currentTimeMillis() / 1000).buffer()
                    getScooterViewModel().writeDataToMeter(it,0x10, 0x3E, ba0)

                    //先获取固件版本
                    getScooterViewModel().deviceBean = deviceBean
                    getScooterViewModel().deviceViewModel = getDeviceViewModel()
                    getScooterViewModel().getFirmwareInfo(it)
                }

                // This runs even when no session exists for the mac, in which case the meter
                // writes above are skipped.
                getScooterViewModel().handlerLockStatus(
                    requireContext(),
                    deviceBean!!, getDeviceViewModel()
                )
            }
        }
        // If a ride is still marked "1" when the device becomes ready, the stored ride record for
        // its imei is deleted. A null imei is sent as "".
        checkErrorEndRide()

    }

    private fun checkErrorEndRide() {
        deviceBean?.apply {
            if (SpUtils.getStringNotSp("${this.mac ?: ""}_ride_status") == "1") {
                getDeviceViewModel().deleteRideRecord(this.imei?:"")
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        BusUtils.unregister(this)
        clearHandler()

        context?.unregisterReceiver(alarmReceiver)
    }

    /**
     * Removes only the two timer messages that startTimer sends.
     */
    private fun clearHandler() {
        handler.removeMessages(0)
        handler.removeMessages(1)
    }


}
