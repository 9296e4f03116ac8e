package com.calvadex.commonui.home

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvadex.commonui.R
import com.calvadex.commonui.dialog.FirmwareUpgradeDialog
import com.calvadex.commonui.dialog.GoalAchievedDialog
import com.calvadex.commonui.network.bean.LockStatusBean
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceListEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.DeviceListResult
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.network.bean.PushBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.network.bean.LocationInfo
import com.calvadex.map.utils.LocationInfoListener
import com.calvadex.map.utils.MapUtils
import com.soltavex.support.ble.utils.HexString
import org.greenrobot.eventbus.Subscribe

class VehicleChildFragment1() : BaseFragment(), RealTimeProcess.RealtimeProcessListener {
    private var deviceList: ArrayList<DeviceBean>? = null
    private var firmwareUpgradeDialog: FirmwareUpgradeDialog? = null

    private var isShowUpgradeDialog = false

    private fun showFirmwareUpgradeDialog(
        imei: String, versionName: String, time: String, details: String, table: Int
    ) {
        // The dialog appears only while connected and while the flag is set. Cancel and confirm
        // both clear the flag, so it won't reappear until the flag is set again.
        if (!DeviceManager.typeIsConnect(deviceBean)) {
            return
        }
        if (!isShowUpgradeDialog) {
            return
        }
        // One instance is reused. The first setData passes false and later calls pass true.
        if (firmwareUpgradeDialog == null) {
            firmwareUpgradeDialog = FirmwareUpgradeDialog(context)
            firmwareUpgradeDialog?.setData(
                deviceList, false, imei, versionName, time, details, table
            )
            firmwareUpgradeDialog?.setOnConfirmListener(object :
                FirmwareUpgradeDialog.OnConfirmListener {
                override fun onCancel() {
                    isShowUpgradeDialog = false
                }

                override fun onConfirm() {
                    isShowUpgradeDialog = false
                    VersionInfoActivity.start(context!!, deviceBean)
                }
            })
            firmwareUpgradeDialog?.show()
        } else {
            // If the dialog is already visible, only its data is refreshed and show is not called
            // again.
            if (!firmwareUpgradeDialog!!.isShowing) {
                firmwareUpgradeDialog?.setData(
                    deviceList, true, imei, versionName, time, details, table
                )
                firmwareUpgradeDialog?.show()
            } else {
                firmwareUpgradeDialog?.setData(
                    deviceList, true, imei, versionName, time, details, table
                )
            }
        }
    }

    private fun closeFirmwareUpgradeDialog() {
        if (firmwareUpgradeDialog != null) {
            firmwareUpgradeDialog?.dismiss()
            // Dropping the instance means the next show builds a new dialog with fresh listeners.
            firmwareUpgradeDialog = null
        }
    }

    /**
     * 显示目标达成弹窗
     */
    private fun showTargetDialog(bean: MQTTBean) {
        // A new dialog is built on each call. Confirm shares first and then dismisses.
        val targetDialog = GoalAchievedDialog(context)
        targetDialog.setData(deviceBean, bean)
        targetDialog.setOnConfirmListener(object : GoalAchievedDialog.OnConfirmListener {
            override fun onConfirm() {
                share()
                targetDialog.dismiss()
            }
        })
        targetDialog.show()
    }

    /**
     * 同步轨迹数据
     */
    internal fun synchronousData(imei: String, isSynchronousData: Boolean) {
        if (isSynchronousData) {
            val map: MutableMap<String, String> = HashMap()
            map["imei"] = imei
            // "--" is sent back as 65535, the same no-estimate value the device reports, so the
            // server never receives the placeholder text.
            map["remainMileage"] =
                if (emainingMileage == "--") 65535.toString() + "" else PublicUtils.replace(
                    emainingMileage
                )
            map["scooterPower"] = currentRidePower
            map["ridingMileage"] = PublicUtils.replace(currentRideDistance)
            map["maxSpeed"] = PublicUtils.replace(maxSpeed)
            map["avgSpeed"] = PublicUtils.replace(averageSpeed)
            map["totalMileage"] = PublicUtils.replace(totalMileage)
            map["calorie"] = PublicUtils.replace(calories)
            map["duration"] = duration
            map["gear"] = currentRideGear.toString()
            map["speed"] = PublicUtils.replace(currentRideSpeed)
            map["lightModel"] = (if (currentRideLightStatus) 1 else 0).toString()
            deviceViewModel.synchronousData(map)
        }
    }

    private fun bleDataReport(bean: LockStatusBean) {
        LogUtils.i("VehicleChildFragment1", "---------------------  ${bean.info.toStringCn()}")
        val info = bean.info
        // Frames from any device other than the current one are ignored, and none of the fields
        // below change.
        if (deviceBean?.mac == bean.device.mac) {
            // Track data is pushed only when the light flips on or off or the gear changes. Other
            // field changes alone don't trigger a sync.
            val isSynchronousData =
                ((currentRideLightStatus && info.light != 1) || (!currentRideLightStatus && info.light == 1))
            currentRideLightStatus = info.light == 1
            val gearChange = (currentRideGear != info.currentGear)
            currentRideGear = info.currentGear
            synchronousData(
                deviceBean?.imei ?: "", isSynchronousData || gearChange
            )
            totalGear = info.totalGear
            currentRidePower = info.bikePower.toString()
            reportLowBattery(info.bikePower)
            // Mileage arrives in tenths: 57 becomes "5.70". A null result from formatting falls
            // back to "0.00".
            currentRideDistance = PublicUtils.doubleRetainTwo(
                info.singleMileage.toDouble() / 10.0
            ) ?: "0.00"
            currentSportModel = info.sportModel
            // Speed arrives in hundredths: 2530 becomes "25.30".
            currentRideSpeed = PublicUtils.doubleRetainTwo(
                info.speed.toDouble() / 100.0
            ) ?: "0.00"
            // Raw values 0 and 65535 both mean no estimate and show as "--". Other values are in
            // hundredths, so 1234 becomes "12.34".
            emainingMileage = if (info.emainingMileage != 0 && info.emainingMileage != 65535
            ) PublicUtils.doubleRetainTwo(
                info.emainingMileage.toDouble() / 100.0
            ) ?: "0.00" else "--"
            totalMileage = info.totalMileage.toString()
            averageSpeed = PublicUtils.doubleRetainTwo(
                info.rideAverageSpeed.toDouble() / 10.0
            ) ?: "0.00"
            maxSpeed = PublicUtils.doubleRetainTwo(
                info.rideMaxSpeed.toDouble() / 10.0
            ) ?: "0.00"
            calories = info.calories.toString()
            duration = info.ridingTime.toString()
            currentGpsNumber = info.gpsNumber.toString()
            // Signal strength is shown only while the network status is 1. Otherwise it is "0".
            currentSignalNumber = if (info.networkStatus == 1) (info.signal).toString() else "0"
            isKmh = info.unit == 0
            curentAntiTheftMode = info.antiTheftStatus == 1
            // totalRideTime is multiplied by 60 before formatting, so 90 is passed as 5400.
            totalRideTime = getTotalRideTime(info.totalRideTime * 60)
            totalCalories = "${info.totalCalories}"
            // Stored per device under "<mac>_is_it_mile". It is true for any unit other than 0.
            SpUtils.putNotSp(
                String.format(
                    "%s_is_it_mile", deviceBean?.mac ?: ""
                ), !isKmh
            )
            showAntiTheftStatus(curentAntiTheftMode)
            setGPSNum()
            setSignalNum()
            setRideData()
            broadcastRideData()
            setUnlockBtn(info.lockStatus == 1)
            reportErrorCode(info.vehicleErrorCode)
        }
    }

    /**
     * 上报故障
     */
    private var mVehicleErrorCode = 0
    var isErrorRepeatReminder = false
    var isSendErrorInterval = false
    private fun reportErrorCode(vehicleErrorCode: Int) {
        deviceBean?.let {
            if ((it.typeKey == "SoofunEBike_V1"
                        || it.typeKey == "SoofunEBike_Ble_V1"
                        || it.typeKey == "SoofunEBike_Circle_Ble_V1") && vehicleErrorCode != 0
            ) {
                // A new nonzero code is reported at once. Repeating the same code is reported only
                // when both flags are set. Clearing isSendErrorInterval allows one repeat per
                // interval. Code 0 never resets mVehicleErrorCode, so a fault that clears and
                // comes back with the same code counts as a repeat.
                if (mVehicleErrorCode != vehicleErrorCode) {
                    reportErrorData(it, vehicleErrorCode)
                } else {
                    if (isSendErrorInterval && isErrorRepeatReminder) {
                        isSendErrorInterval = false
                        reportErrorData(it, vehicleErrorCode)
                    }
                }
            }
        }
    }

    private fun reportErrorData(device: DeviceBean, vehicleErrorCode: Int) {
        // The code is recorded before the network check, so it is not sent again once the network
        // returns.
        mVehicleErrorCode = vehicleErrorCode
        // When offline, the fault is shown locally and posted as an in-app push. When online, it
        // goes to the server only after a location result arrives.
        if (!PublicUtils.isNetwork(context!!)) {
            // 断网故障弹窗
            var errorDes =
                DeviceManager.getDeviceErrorInfo(
                    context!!, HexString.valueOf(vehicleErrorCode)
                )
            var mqttBean = MQTTBean()
            mqttBean.device = device.imei ?: ""
            mqttBean.errorInfo = errorDes
            mqttBean.errorCode = HexString.valueOf(vehicleErrorCode)
            // Unix time in seconds.
            mqttBean.timestamp = "${System.currentTimeMillis() / 1000}"
            showFaultAlarmDialog(mqttBean, 1, false)

            errorDes = String.format(
                getString(R.string.fault_des),
                device.name ?: "",
                errorDes,
                HexString.valueOf(vehicleErrorCode)
            )
            var pushBean =
                PushBean(
                    type = "",
                    title = getString(R.string.vehicle_breakdown),
                    content = errorDes,
                    detail = ""
                )
            BusUtils.post(CommonEvent(9, pushBean))
        } else {
            MapUtils.getLocationInfo(context!!,
                object : LocationInfoListener {
                    override fun resultInfo(info: LocationInfo) {
                        deviceViewModel.reportErrorCode(
                            device.imei, HexString.valueOf(vehicleErrorCode),
                            info.lat.toString(), info.lng.toString()
                        )
                    }
                })
        }
    }

    /**
     * Because the subscription is sticky, the last posted list is delivered even if this fragment
     * registers after it was sent. Only type 0 is handled.
     */
    @Subscribe(sticky = true)
    fun deviceList(event: DeviceListEvent) {
        if (event.type == 0) {
            var swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(
                R.id.home_swipe
            )
            swipeRefreshLayout.isRefreshing = false
            if (event.`object` != null) {
                var data = event.`object` as DeviceListResult
                deviceList = data.deviceList
                deviceBean = data.currentDeviceBean
                handler.sendEmptyMessage(3)
            } else {
                // The device list is left unchanged here. Only the current device is cleared.
                deviceBean = null
            }
        }
    }
}
