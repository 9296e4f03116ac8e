package com.calvadex.commonui.home

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.dialog.AlarmBellDialog
import com.calvadex.commonui.dialog.FaultAlarmDialog
import com.calvadex.commonui.dialog.FenceAlarmDialog
import com.calvadex.commonui.dialog.NewMobileAlarmDialog
import com.calvadex.commonui.dialog.RemindAutoOffDialog
import com.calvadex.commonui.dialog.RideStartDialog
import com.calvadex.commonui.dialog.RidingGoalDialog
import com.calvadex.commonui.dialog.TurnOnTrackDialog
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.SpUtils
import com.soltavex.support.ble.utils.BufferBuilder2

class VehicleChildFragment1 : BaseFragment(), RealTimeProcess.RealtimeProcessListener {

    private var deviceBean: DeviceBean? = null
    private var deviceList: ArrayList<DeviceBean>? = null
    private var rideStartDialog: RideStartDialog? = null
    private var rideStartSettingStatus = 0
    private var fenceDialog: FenceAlarmDialog? = null
    private var newMobileDialog: NewMobileAlarmDialog? = null
    private var remindAutoOffDialog: RemindAutoOffDialog? = null
    private var faultAlarmDialog: FaultAlarmDialog? = null
    private var mileageTarget = 0.0
    private var timeTarget = 0.0

    private fun showView(typeKey: String) {
        // requireView() throws if the fragment has no view, so this must only run between view
        // creation and destruction.
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.alarm_bell_layout), 2, 2, 2, 2, 2)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.gas_layout), 1, 3, 3, 3, 3)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.on_line_layout), 1, 3, 3, 3, 3)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.share_layout), 2, 2, 2, 2, 2)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.more_layout), 3, 3, 3, 3, 3)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.standby_layout), 1, 2, 2, 2, 1)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.unlock_layout), 1, 1, 2, 2, 1)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.remind_layout), 1, 1, 2, 2, 1)
        PublicUtils.showView(typeKey, requireView().findViewById<RecyclerView>(R.id.remind_list), 1, 1, 2, 2, 1)

        // This check runs after the PublicUtils.showView calls so that, for this lock type, its
        // hide settings override whatever those calls applied to the same layouts.
        if (deviceBean?.typeKey == "Cable_Lock_Ble_V1") {
            requireView().findViewById<LinearLayout?>(R.id.gas_layout)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout?>(R.id.on_line_layout)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout?>(R.id.share_layout)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout?>(R.id.more_layout)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout?>(R.id.main_speed_layout)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout?>(R.id.light_layout)?.visibility = View.GONE
            requireView().findViewById<LinearLayout?>(R.id.standby_layout)?.visibility = View.GONE
            requireView().findViewById<CardView?>(R.id.main_gear_layout)?.visibility = View.GONE
            requireView().findViewById<LinearLayout?>(R.id.remind_layout)?.visibility = View.GONE
            requireView().findViewById<RecyclerView?>(R.id.remind_list)?.visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout?>(R.id.main_speed_layout)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout?>(R.id.light_layout)?.visibility = View.VISIBLE
            requireView().findViewById<CardView?>(R.id.main_gear_layout)?.visibility = View.VISIBLE
        }
    }

    private fun subscribeSingleImei(imei: String) {
        // Subscription runs on a new background thread, so it must not touch views directly.
        Thread(SubscribeSingleImeiTask(imei)).start()
    }

    fun showRideTarget(device: DeviceBean?) {
        // The key is "<imei>_ride_target_mileage". A null device yields
        // "null_ride_target_mileage". An empty stored value leaves the previously loaded target
        // unchanged.
        val mileageTargetTemp = SpUtils.getStringNotSp(String.format("%s_ride_target_mileage", device?.imei))
        if (!TextUtils.isEmpty(mileageTargetTemp)) {
            mileageTarget = PublicUtils.toDouble(mileageTargetTemp!!)
        }

        val timeTargetTemp = SpUtils.getStringNotSp(String.format("%s_ride_target_time", device?.imei))
        if (!TextUtils.isEmpty(timeTargetTemp)) {
            timeTarget = PublicUtils.toDouble(timeTargetTemp!!)
        }

        if (mileageTarget > 0) {
        }
    }

    private fun showRidingGoalDialog() {
        val dialog = RidingGoalDialog(context)
        dialog.setOnConfirmListener(RidingGoalConfirmListener(this, dialog))
        dialog.show()
    }

    internal fun isMi(): Boolean {
        // The per-device unit flag is keyed by the current device id, e.g.
        // "<current_device>_is_it_mile".
        return SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", SpUtils.getStringNotSp("current_device")))
    }

    /***
     * 保存目标
     */
    internal fun saveRideTarget(device: DeviceBean?, mileageTarget: String, timeTarget: String) {
        // These keys must match the ones read back in showRideTarget.
        SpUtils.putNotSp(String.format("%s_ride_target_mileage", device?.imei), mileageTarget)
        SpUtils.putNotSp(String.format("%s_ride_target_time", device?.imei), timeTarget)
    }

    private fun showGoDialog() {
        // Every new ride-start prompt restarts the settings status at 0.
        rideStartSettingStatus = 0
        if (rideStartDialog == null) {
            rideStartDialog = RideStartDialog(context)
            rideStartDialog?.setOnConfirmListener(object : RideStartDialog.OnConfirmListener {
                override fun onTrackConfirm() {
                    showTurnOnTrackDialog()
                }

                override fun onTargetConfirm() {
                    showRidingGoalDialog()
                }
            })
            rideStartDialog?.show()
        } else if (rideStartDialog?.isShowing == false) {
            rideStartDialog?.init()
            rideStartDialog?.show()
        }
    }

    internal fun closeRideStartDialog() {
        rideStartSettingStatus = 0
        rideStartDialog?.apply {
            dismiss()
            // Dropping the reference makes the next showGoDialog build a new dialog and register
            // its listener again.
            rideStartDialog = null
        }
    }

    private fun showTurnOnTrackDialog() {
        val dialog = TurnOnTrackDialog(context)
        dialog.setOnConfirmListener(object : TurnOnTrackDialog.OnConfirmListener {
            override fun onConfirm() {
                // Confirming tracking closes the ride-start dialog only when the status is 1;
                // otherwise it just records 2 and leaves that dialog open.
                if (rideStartSettingStatus == 1) {
                    closeRideStartDialog()
                } else {
                    rideStartSettingStatus = 2
                }
            }
        })
        dialog.show()
    }

    private fun showFenceAlarmDialog(mqttBean: MQTTBean?) {
        // The first call creates the dialog with setData(..., false). Later calls pass true and
        // reuse the instance. If it is already showing, only its data is replaced, so repeated
        // alarms never stack dialogs.
        if (fenceDialog == null) {
            fenceDialog = FenceAlarmDialog(context)
            fenceDialog?.setData(mqttBean, deviceList, false)
            fenceDialog?.setOnConfirmListener(object : FenceAlarmDialog.OnConfirmListener {
                override fun onConfirm(bean: MQTTBean?) {
                    // Confirming a fence alarm always sends status "100". A null bean sends an
                    // empty device id.
                    getDeviceViewModel().reminderSwitch(bean?.device
                            ?: "", "100")
                }

                override fun onCancel() {

                }
            })
            fenceDialog?.show()
        } else if (fenceDialog?.isShowing == false) {
            fenceDialog?.setData(mqttBean, deviceList, true)
            fenceDialog?.show()
        } else {
            fenceDialog?.setData(mqttBean, deviceList, true)
        }
    }

    /***
     * 新设备挪动
     */
    private fun showNewMoveAlarmDialog(mqttBean: MQTTBean?) {
        if (newMobileDialog == null) {
            newMobileDialog = NewMobileAlarmDialog(context)
            newMobileDialog?.setData(mqttBean, deviceList, false)
            newMobileDialog?.setOnConfirmListener(object : NewMobileAlarmDialog.OnConfirmListener {
                override fun onAlarmBell() {
                    showAlarmBellDialog()
                }

                override fun onConfirm(bean: MQTTBean?) {
                    getDeviceViewModel().reminderSwitch(bean?.device
                            ?: "", bean?.status ?: "")
                }

                override fun onCancel() {

                }
            })
            newMobileDialog?.show()
        } else if (newMobileDialog?.isShowing == false) {
            newMobileDialog?.setData(mqttBean, deviceList, true)
            newMobileDialog?.show()
        } else {
            newMobileDialog?.setData(mqttBean, deviceList, true)
        }
    }

    /***
     * 警铃
     */
    private fun showAlarmBellDialog() {
        val dialog = AlarmBellDialog(context)
        dialog.setOnConfirmListener(object : AlarmBellDialog.OnConfirmListener {
            override fun open() {
                // 1 switches the alarm bell on and 2 switches it off. The same value goes to the
                // meter or to the server.
                setAlarmBell(1)
            }

            override fun close() {
                setAlarmBell(2)
            }

            override fun onCancel() {

            }
        })
        dialog.show()
    }

    private fun setAlarmBell(type: Int) {
        deviceBean?.let { device ->
            when (device.typeKey) {
                "SoofunEBike_V1", "SoofunEBike_Circle_Ble_V1", "SoofunEBike_Ble_V1" -> {
                    // With a live Bluetooth link, the value is written to the meter as one
                    // unsigned byte. Otherwise the request goes through the network by IMEI. If
                    // the connection reports true but no session exists, nothing is sent either
                    // way.
                    if (DeviceManager.isConnect(device.mac)) {
                        val session = DeviceManager.getSession(device.mac) ?: return
                        getScooterViewModel().writeDataToMeter(session, 16, 127, BufferBuilder2().putU8(type).buffer())
                    } else {
                        getDeviceViewModel().alarmBell(device.imei, type.toString())
                    }
                }
                else -> {
                }
            }
        }
    }

    /***
     * 提示自动关机
     */
    private fun showRemindAutoOffDialog(mqttBean: MQTTBean?, type: Int) {
        // Same reuse rule as the fence dialog, with the reminder type passed through on every
        // update.
        if (remindAutoOffDialog == null) {
            remindAutoOffDialog = RemindAutoOffDialog(context)
            remindAutoOffDialog?.setData(mqttBean, deviceList, false, type)
            remindAutoOffDialog?.setOnConfirmListener(RemindAutoOffConfirmListener())
            remindAutoOffDialog?.show()
        } else if (remindAutoOffDialog?.isShowing == false) {
            remindAutoOffDialog?.setData(mqttBean, deviceList, true, type)
            remindAutoOffDialog?.show()
        } else {
            remindAutoOffDialog?.setData(mqttBean, deviceList, true, type)
        }
    }

    /***
     * 故障提示
     */
    private fun showFaultAlarmDialog(mqttBean: MQTTBean?, type: Int, isNetwork: Boolean) {
        if (faultAlarmDialog == null) {
            faultAlarmDialog = FaultAlarmDialog(context)
            faultAlarmDialog?.setData(mqttBean, deviceList, false, type, isNetwork)
            faultAlarmDialog?.setOnConfirmListener(FaultAlarmConfirmListener(this))
            faultAlarmDialog?.show()
        } else if (faultAlarmDialog?.isShowing == false) {
            faultAlarmDialog?.setData(mqttBean, deviceList, true, type, isNetwork)
            faultAlarmDialog?.show()
        } else {
            faultAlarmDialog?.setData(mqttBean, deviceList, true, type, isNetwork)
        }
    }
}
