/*
 * Message handler running on the supplied looper that turns VehicleChildFragment1 message codes
 * into calls on that fragment. It covers several jobs: a ride timer that reposts itself every
 * second while the device is riding, a reset when riding stops, and requests for ride data,
 * reminders and ranking. It also starts and ends rides, reacts to BLE state changes and sends a
 * per-second timestamp heartbeat for some bike types. All state lives on the owner fragment, and
 * the handler only reads and updates its fields and calls its methods.
 */
package com.calvadex.commonui.home

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.StartRideBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.utils.RideLocationUtils
import com.soltavex.support.ble.utils.BufferBuilder2

class VehicleChildFragmentHandler(val owner: VehicleChildFragment1, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {

        when (msg.what) {
            //计时
            VehicleChildFragment1.START_RIDE -> {
                // A null device is checked with an empty MAC. When not riding, STOP_RIDE resets
                // the timer instead of ticking.
                if (RideLocationUtils.isRide(owner.deviceBean?.mac ?: "")) {
                    // currentRideTime is computed by the owner from useTimestamp, which this
                    // branch increments once per tick.
                    owner.currentRideTime = owner.getRideTime(owner.useTimestamp)

                    LogUtils.d("VehicleChildFragment1", "currentRideTime:" + owner.currentRideTime)

                    // Each tick refreshes the display, broadcasts the data and then runs the
                    // target report, in that order.
                    owner.setRideData()
                    owner.broadcastRideData()

                    //状态上报
                    owner.handleReportTargetData()

                    // Incrementing after use means the first tick uses the starting value of
                    // useTimestamp. The delayed self-post repeats the tick about once a second
                    // until isRide turns false.
                    owner.useTimestamp++
                    sendEmptyMessageDelayed(VehicleChildFragment1.START_RIDE, 1000)
                    LogUtils.i("787878787", "--------3333333333----------   走了开锁计时")
                } else {
                    LogUtils.i("787878787", "--------2222222222----------   走了停止计时")
                    // The reset is sent as its own message rather than done inline, so it runs
                    // through the STOP_RIDE branch.
                    sendEmptyMessage(VehicleChildFragment1.STOP_RIDE)
                }
            }

            //停止计时
            VehicleChildFragment1.STOP_RIDE -> {
                LogUtils.i("787878787", "-----------111111111-------   走了停止计时")
                // The tick counter and the displayed totals are zeroed and then pushed to the view
                // and broadcast, so the next START_RIDE counts from zero.
                owner.useTimestamp = 0
                owner.currentRideTime = "00:00"
                owner.totalRideTime_h = "00"
                owner.totalRideTime_m = "00"
                owner.setRideData()
                owner.broadcastRideData()
            }

            // Low-battery report: reloads the ride data.
            VehicleChildFragment1.REPORT_LOW_BATTERY -> {
                // Null device fields are sent as empty strings, and the third argument is always
                // "2".
                owner.deviceViewModel.getRideData(
                    owner.deviceBean?.imei ?: "",
                    owner.deviceBean?.type ?: "",
                    "2"
                )
            }

            //检查设备
            VehicleChildFragment1.HANDLER_SWITCH_DEVICE -> {
                // Both this request and the reminder request below do nothing when no device is
                // set; a null device id is sent as an empty string.
                owner.deviceBean?.let { owner.checkDevice(it) }
            }

            //获取提醒列表
            VehicleChildFragment1.HANDLER_REMIND_LIST -> {
                owner.deviceBean?.let { owner.deviceViewModel.getRemindList(it.id ?: "") }
            }

            // Today's ranking.
            VehicleChildFragment1.HANDLER_RANKING -> {
                owner.deviceViewModel.userRanking()
            }

            // 开始骑行
            VehicleChildFragment1.HANDLER_START_RIDE -> {
                // msg.obj must be a StartRideBean for this message, and nothing happens without a
                // device.
                owner.deviceBean?.let { bean ->

                    (msg.obj as StartRideBean).let {
                        if (RideLocationUtils.isRide(bean.mac)) {
                            //正在骑行则先结束
                            owner.endRide(bean, -1, false)
                        }
                        //骑行点集合数据清空
                        owner.clearMapRideData()
                        //需要先同步一下数据
                        owner.synchronousData(bean.imei, true)

                        // This call runs last, after any running ride has been ended, map points
                        // cleared and data synced. It carries the start coordinates plus the
                        // current distance and calories passed through PublicUtils.replace.
                        owner.deviceViewModel.startRide(
                            bean.imei,
                            it.startLat,
                            it.startLng,
                            PublicUtils.replace(owner.currentRideDistance),
                            PublicUtils.replace(owner.calories),
                        )
                        // Copies the is_always_on preference into always_on_flag at the moment a
                        // ride starts.
                        SpUtils.putNotSp("always_on_flag", SpUtils.getBooleanNotSp("is_always_on"))
                        //骑行中防止灭屏
                        owner.setScreenOn(true)


                        // After the start request, CommonEvent 56 is posted with no payload.
                        BusUtils.post(CommonEvent(56, null))

                    }
                }
            }

            //上传骑行数据
            VehicleChildFragment1.HANDLER_END_RIDE -> {
                owner.deviceBean?.let {
                    // Here the ride data is uploaded with an empty log URL;
                    // HandlerLogUploadCallback makes the same call with a URL after a log upload.
                    owner.uploadRideData("")
                }
            }

            //蓝牙断开
            VehicleChildFragment1.HANDLER_BLE_DISCONNECTED -> {
                owner.handlerBLeDisconnected()
            }

            //蓝牙就绪
            VehicleChildFragment1.HANDLER_BLE_READY -> {
                owner.handlerBleReady()
            }

            //同步数据
            VehicleChildFragment1.HANDLER_BLE_READY_SYNCHRONOUS_DATA -> {
                // Unlike HANDLER_START_RIDE, this branch only syncs and starts nothing.
                owner.deviceBean?.let { bean -> owner.synchronousData(bean.imei, true) }
            }

            //每秒向设备发送当前时间戳
            VehicleChildFragment1.HANDLER_BLE_READY_HEARTBEAT -> {
                // Only the three listed type keys get a heartbeat, so other types or a null device
                // end the loop.
                owner.deviceBean?.let { bean ->
                    when(bean.typeKey) {
                        "SoofunEBike_V1", "SoofunEBike_Circle_Ble_V1", "SoofunEBike_Ble_V1" -> {
                            if(DeviceManager.isConnect(bean.mac)) {
                                // The heartbeat reposts itself only while the device is connected
                                // and no upgrade is running. A disconnect or upgrade stops it
                                // until another HANDLER_BLE_READY_HEARTBEAT is sent.
                                if(!owner.scooterViewModel.isUpgrading) {
                                    DeviceManager.getSession(bean.mac)?.let {
                                        // The payload is the current time in whole seconds as an
                                        // unsigned 32-bit value, so 1,234,567 ms becomes 1234. It
                                        // is sent with 0x010 and 0x02.
                                        val data = BufferBuilder2().putU32((System.currentTimeMillis()/1000)).buffer()
                                        owner.scooterViewModel.notificationEvent(it, 0x010, 0x02, data)
                                    }
                                    // This repost happens even if no session was found, as long as
                                    // the device is connected and not upgrading.
                                    sendEmptyMessageDelayed(VehicleChildFragment1.HANDLER_BLE_READY_HEARTBEAT, 1000)
                                }
                            }
                        }
                        else ->{}
                    }
                }
            }
        }
    }
}
