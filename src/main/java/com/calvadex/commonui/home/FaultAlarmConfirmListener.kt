package com.calvadex.commonui.home

import com.calvadex.commonui.dialog.FaultAlarmDialog
import com.calvadex.commonutils.network.bean.MQTTBean

/**
 * Items:
 *  故障报警弹框手动点击监听
 */
class FaultAlarmConfirmListener(
    val fragment: VehicleChildFragment1
) : FaultAlarmDialog.OnConfirmListener {

    /**
     * Confirming turns repeat reminders off and sends reminder switch "101"; a null bean or device
     * sends an empty device string.
     */
    override fun onConfirm(mqttBean: MQTTBean?) {
        fragment.isErrorRepeatReminder = false
        // send status
        fragment.deviceViewModel.reminderSwitch(mqttBean?.device ?: "", "101")
        // mark the send interval as elapsed after one minute
        fragment.handler.postDelayed(object : Runnable {
            override fun run() {
                fragment.isSendErrorInterval = true
            }
        }, 60000L)
    }

    override fun onCancel() {
        fragment.isErrorRepeatReminder = true
        // Cancelling keeps repeat reminders on and schedules FaultAlarmCancelTask for 60000 ms
        // (one minute) later.
        fragment.handler.postDelayed(FaultAlarmCancelTask(this), 60000L)
    }
}
