package com.calvadex.commonui.home

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.DeviceStatusBean
import com.calvadex.commonui.network.bean.LockStatusBean
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceListEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.DeviceListResult
import com.calvadex.commonutils.network.bean.DeviceSettingData
import com.calvadex.commonutils.network.bean.EndRideBean
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.network.bean.MeterBleResponse
import com.calvadex.commonutils.network.bean.PushBean
import com.calvadex.commonutils.network.bean.ReportingNavData
import com.calvadex.commonutils.network.bean.StartRideBean
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.MQTTUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.SpUtils
import com.google.gson.Gson
import com.soltavex.support.ble.protocol.bloom.model.BloomResult
import org.greenrobot.eventbus.Subscribe

class VehicleChildFragment1 : BaseFragment(), RealTimeProcess.RealtimeProcessListener {
    internal var deviceBean: DeviceBean? = null
    private var curentAntiTheftMode = false    /// 当前的防盗状态
    private var currentSportModel = 0                       ///助力模式
    internal var currentRideGear = 0                         ///档位
    private lateinit var currentRidePower: String          ///电量
    private lateinit var currentRideSpeed: String          ///骑行速度
    internal lateinit var currentRideDistance: String      ///骑行距离
    private lateinit var totalMileage: String                ///总路程
    private lateinit var maxSpeed: String                   ///最大速度
    private lateinit var averageSpeed: String                ///平均速度
    internal var currentRideLightStatus = false ///灯光状态
    private lateinit var totalRideTime: String               ///骑行时长总时间
    internal lateinit var calories: String            ///骑行热量
    private lateinit var totalCalories: String           ///累计骑行热量
    private lateinit var currentGpsNumber: String            ///gps数量
    private lateinit var currentSignalNumber: String            ///信号数量
    private lateinit var emainingMileage: String             ///剩余里程
    private var totalGear = 0          //档位总数
    private var setType = 0          //设置类型

    private var logsProcess: RealTimeProcess? = null

    private lateinit var duration: String                  ///骑行总时间

    private lateinit var deviceList: ArrayList<DeviceBean>
    private var isKmh: Boolean = false

    /**
     * Bound to the main looper, so handled messages always run on the UI thread, even when posted
     * from event callbacks.
     */
    private val handler = Handler(Looper.getMainLooper()) { message ->
        when (message.what) {
            11 -> {
                // The notification is not resent during an upgrade; message 11 is posted again
                // when the upgrade ends.
                if (!getScooterViewModel().isUpgrading()) {
                    val isShowNotify = SpUtils.getBooleanNotSp(SpUtils.IS_SHOW_MOVE_NOTIFY)
                    deviceBean?.let {
                        getScooterViewModel().sendNotification(it.mac, isShowNotify)
                    }
                }
            }
        }
        true
    }

    /**
     * Sticky means the last posted CommonEvent is delivered again as soon as this fragment
     * registers.
     */
    @Subscribe(sticky = true)
    fun refresh(event: CommonEvent) {
        when (event.type) {
            9 -> {
                view!!.findViewById<ImageView>(R.id.msg_img).setImageResource(R.drawable.msg_press_img)
                if (event.`object` != null) {
                    val bean = event.`object` as PushBean
                    PublicUtils.sendNotification(
                        context!!, bean.title ?: "", bean.content ?: "",
                        R.drawable.about_icon, MainActivity::class.java
                    )
                }
            }

            36 -> {
                if (event.`object` != null) {
                    val bean = event.`object` as MeterBleResponse
                    val value = bean.value
                    when (bean.cmd) {
                        70 -> totalMileage = value
                        73 -> averageSpeed =
                            PublicUtils.doubleRetainTwo(PublicUtils.toDouble(value)) ?: "0.00"
                        72 -> maxSpeed =
                            PublicUtils.doubleRetainTwo(PublicUtils.toDouble(value)) ?: "0.00"
                        175 -> currentSportModel = 0
                        174 -> currentSportModel = 1
                        99 -> {
                            currentRidePower = value
                            // The battery value must be an integer string or toInt throws.
                            reportLowBattery(value.toInt())
                        }
                        68 -> {
                            currentRideSpeed =
                                PublicUtils.doubleRetainTwo(PublicUtils.toDouble(value)) ?: "0.00"
                        }
                        64 -> {
                            // Diff is true only when the light actually flips. For example, stored
                            // false with value "1" gives true, and stored true with value "1"
                            // gives false.
                            val diff =
                                currentRideLightStatus && value != "1" ||
                                        !currentRideLightStatus && value == "1"
                            // Any value other than "1", including an empty one, means off.
                            currentRideLightStatus =
                                if (value == "1") true else false
                            synchronousData(deviceBean?.imei ?: "", diff)
                        }
                        74 -> {
                            val diff: Boolean
                            // "WALK" and "13" both map to gear 255. Every other value must be an
                            // integer string or toInt throws.
                            if (value == "WALK" || value == "13") {
                                diff = 255 != currentRideGear
                                currentRideGear = 255
                            } else {
                                // Diff is compared before currentRideGear is overwritten; swapping
                                // these lines would always yield false.
                                diff = currentRideGear != value.toInt()
                                currentRideGear = value.toInt()
                            }
                            synchronousData(deviceBean?.imei ?: "", diff)
                        }
                        // The gear count must be an integer string or toInt throws.
                        114 -> totalGear = value.toInt()
                        71 -> {
                            currentRideDistance =
                                PublicUtils.doubleRetainTwo(PublicUtils.toDouble(value)) ?: "0.00"
                        }
                        113 -> {
                            // "0", "655" and "655.35" are shown as "--". Anything else is
                            // formatted to two decimals, falling back to "--" if formatting
                            // returns null.
                            emainingMileage =
                                if (value == "0" || value == "655.35" || value == "655") {
                                    "--"
                                } else PublicUtils.doubleRetainTwo(PublicUtils.toDouble(value))
                                    ?: "--"
                        }
                        112 -> calories = value

                    }

                    // The meter path always treats units as km/h and stores "<mac>_is_it_mile" as
                    // false. With no device the key becomes "_is_it_mile".
                    isKmh = true
                    SpUtils.putNotSp(
                        String.format("%s_is_it_mile", deviceBean?.mac ?: ""),
                        !isKmh
                    )
                    // Runs for every meter response, including commands not listed above, so the
                    // screen and listeners refresh even when no field changed.
                    setRideData()
                    broadcastRideData()
                }
            }
            29 -> {
                if (event.`object` != null) {
                    // A pending message 10 is dropped before the device list is republished.
                    handler.removeMessages(10)
                    val bean = event.`object` as DeviceBean
                    BusUtils.postSticky(
                        DeviceListEvent(
                            0,
                            DeviceListResult(bean, deviceList)
                        )
                    )
                }
            }
            // Clearing the device also silences every device-filtered MQTT branch below, because a
            // non-null device or imei can never equal a null imei, so those branches return early.
            42 -> deviceBean = null
            15 -> {
                if (event.`object` != null) {
                    val bean = event.`object` as MQTTBean
                    when (bean.type) {
                        "event" -> {
                            // A message counts as ours when either its device or its imei equals
                            // the current device's imei. The return leaves refresh entirely, which
                            // is only harmless because nothing follows the outer when.
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei
                            ) {
                                return
                            }
                            if (!TextUtils.isEmpty(bean.eventType)) {       //设备操作事件
                                when (bean.eventType) {
                                    "18", "19" -> {
                                        //防盗开关
                                        if (!DeviceManager.typeIsConnect(deviceBean)) {
                                            curentAntiTheftMode = if (!TextUtils.isEmpty(bean.antiTheft)) bean.antiTheft == "1" else false
                                            showAntiTheftStatus(curentAntiTheftMode)
                                        }
                                    }
                                    "88" -> {     //灯光
                                        if (!DeviceManager.typeIsConnect(deviceBean)) {
                                            currentRideLightStatus = if (!TextUtils.isEmpty(bean.lightModel)) bean.lightModel == "1" else false
                                            setRideData()
                                            broadcastRideData()
                                        }
                                    }
                                    "89" -> { //当前档位
                                        if (!DeviceManager.typeIsConnect(deviceBean)) {
                                            // Unlike the meter path, "WALK" is not mapped here, so
                                            // gear must be an integer string.
                                            currentRideGear = if (!TextUtils.isEmpty(bean.gear)) bean.gear.toInt() else 0
                                            setRideData()
                                            broadcastRideData()
                                        }
                                    }
                                    "137" -> { //骑行状态
                                        // Stored per mac as "<mac>_ride_status" and read back by
                                        // the location branch, where "1" means riding.
                                        val rideStatus = if (!TextUtils.isEmpty(bean.rideStatus)) bean.rideStatus else "0"
                                        val deviceMac = deviceBean?.mac ?: ""
                                        SpUtils.putNotSp(
                                            String.format("%s_ride_status", deviceMac),
                                            rideStatus
                                        )
                                        broadcastRideData()
                                    }

                                }
                            }
                        }
                        "1" -> {
                            // An accepted message is re-posted as event 9, so it reaches the
                            // system notification path of the first branch.
                            if (PublicUtils.getUniqueId(activity!!).toString() != bean.uuid) {   //不是自己的id才显示
                                if (!TextUtils.isEmpty(bean.title) && !TextUtils.isEmpty(bean.content)) {
                                    BusUtils.post(
                                        CommonEvent(
                                            9,
                                            PushBean("1", bean.title, bean.content, "")
                                        )
                                    )
                                }
                            }
                        }
                        "refreshRemind" -> {
                            if ((bean.device ?: "") == deviceBean?.imei || (bean?.imei
                                    ?: "") == deviceBean?.imei) {
                                BusUtils.post(CommonEvent(28, null))
                            }
                        }
                        "rideInfo" -> {
                            if (bean.device != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei
                            ) {
                                return
                            }
                            if (DeviceManager.typeIsConnect(deviceBean)) {
                                return
                            }
                            currentRideLightStatus = if (!TextUtils.isEmpty(bean.lightModel)) bean.lightModel == "1" else false
                            currentRideGear = if (!TextUtils.isEmpty(bean.gear)) bean.gear.toInt() else 0
                            currentRidePower = if (!TextUtils.isEmpty(bean.scooterPower)) bean.scooterPower else "0"
                            currentRideDistance = if (TextUtils.isEmpty(bean.ridingMileage)) "0.00" else
                                PublicUtils.doubleRetainTwo(bean.ridingMileage.toDouble()) ?: "0.00"
                            currentRideSpeed = if (TextUtils.isEmpty(bean.speed)) "0.00" else
                                PublicUtils.doubleRetainTwo(bean.speed.toDouble()) ?: "0.00"
                            // Same placeholder rule as the meter path, with "65535" and an empty
                            // value also shown as "--".
                            emainingMileage = if (TextUtils.isEmpty(bean.remainMileage) || bean.remainMileage == "0"
                                || bean.remainMileage == "65535" || bean.remainMileage == "655" || bean.remainMileage == "655.35") "--" else
                                PublicUtils.doubleRetainTwo(bean.remainMileage.toDouble()) ?: "--"
                            totalMileage = if (TextUtils.isEmpty(bean.totalMileage)) "0" else bean.totalMileage
                            averageSpeed = if (TextUtils.isEmpty(bean.avgSpeed)) "0.00" else
                                PublicUtils.doubleRetainTwo(bean.avgSpeed.toDouble()) ?: "0.00"
                            maxSpeed = if (TextUtils.isEmpty(bean.maxSpeed)) "0.00" else
                                PublicUtils.doubleRetainTwo(bean.maxSpeed.toDouble()) ?: "0.00"
                            calories = if (TextUtils.isEmpty(bean.calorie)) "0" else bean.calorie
                            totalCalories = if (TextUtils.isEmpty(bean.totalCalorie)) "0" else bean.totalCalorie
                            duration = if (TextUtils.isEmpty(bean.duration)) "0" else bean.duration
                            // An empty unit defaults to km/h, "0" means km/h and any other value
                            // means miles. The stored flag is the inverse, and event 43 broadcasts
                            // the km/h flag.
                            isKmh = if (TextUtils.isEmpty(bean.unit)) true else bean.unit == "0"
                            SpUtils.putNotSp(String.format("%s_is_it_mile", deviceBean?.mac ?: ""), !isKmh)
                            BusUtils.post(CommonEvent(43, isKmh))
                            totalRideTime = if (TextUtils.isEmpty(bean.totalDuration)) "0" else bean.totalDuration
                            // totalDuration is taken as minutes and converted to seconds, so "90"
                            // becomes 5400. It must be an integer string or toLong throws.
                            totalRideTime = getTotalRideTime(totalRideTime.toLong() * 60)
                            setRideData()
                            broadcastRideData()
                        }
                        "upgrade" -> {
                        }
                        "achievement" -> {
                        }
                        "heart" -> {    //设备心跳包，更新信号
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei) {
                                return
                            }
                            currentSignalNumber =  if (TextUtils.isEmpty(bean.gsm)) "0" else bean.gsm
                            setSignalNum()
                        }
                        "location" -> {     //gps定位消息
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                                (bean?.imei ?: "") != deviceBean?.imei) {
                                return
                            }

                            deviceBean?.let { device ->
                                val isRiding =
                                    SpUtils.getStringNotSp(
                                        String.format(
                                            "%s_ride_status",
                                            device.mac ?: ""
                                        )
                                    )
                                // The MQTT location is kept only while typeIsConnect is true and
                                // the ride status is "1"; in every other case the key is
                                // overwritten with an empty string.
                                if (!DeviceManager.typeIsConnect(device) || isRiding != "1") {
                                    SpUtils.putNotSp(String.format("%s_ride_location_mqtt", device.mac ?: ""), "")
                                } else {
                                    SpUtils.putNotSp(String.format("%s_ride_location_mqtt", device.mac ?: ""), Gson().toJson(bean))
                                    LogUtils.i(
                                        "AuxiliaryLocationUtils",
                                        "---------  保存了骑行中MQTT定位信息 "
                                    )
                                }
                            }

                            currentGpsNumber = if (TextUtils.isEmpty(bean.gpsNumber)) "0" else bean.gpsNumber
                            setGPSNum()
                        }
                        "sign_in" -> {      //sign_in:登录通知
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei) {
                                return
                            }
                            currentSignalNumber =  if (TextUtils.isEmpty(bean.gsm)) "0" else bean.gsm
                            setSignalNum()
                        }
                        "sign_out" -> { //sign_out:断开消息
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei) {
                                return
                            }

                            BusUtils.post(CommonEvent(28, null))

                            showFaultAlarmDialog(bean, 3, true)
                            // Sign-out resets both GPS and signal counts to "0" after the fault
                            // dialog is shown.
                            currentGpsNumber = "0"
                            setGPSNum()
                            currentSignalNumber =  "0"
                            setSignalNum()
                        }
                        "leave", "entry" -> {   //leave、entry:离开、进入围栏的通知
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei) {
                                return
                            }
                            BusUtils.post(CommonEvent(28, null))
                            showFenceAlarmDialog(bean)
                        }
                        "warn" -> { //warn:告警
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei) {
                                return
                            }
                            if (!TextUtils.isEmpty(bean.status)) {
                                BusUtils.post(CommonEvent(28, null))
                                // Event 28 is posted for any non-empty status, but the move alarm
                                // dialog opens only for statuses 1, 2, 3, 4, 6 and 7.
                                when (bean.status) {
                                    "1", "2", "3", "4", "6", "7" -> {
                                    }
                                    else -> return
                                }
                                showNewMoveAlarmDialog(bean)
                            }
                        }
                        "error" -> {     //error:故障报警
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei) {
                                return
                            }
                            BusUtils.post(CommonEvent(28, null))
                            showFaultAlarmDialog(bean, 1, true)
                        }
                        "open" -> {
                            // Keyed by the raw device value, with no check against the current
                            // device, so open and close are recorded for any device.
                            SpUtils.putNotSp(bean.device, "open")
                        }
                        "close" -> {
                            SpUtils.putNotSp(bean.device, "close")
                        }
                        "rest" -> {    //rest：自动关机提醒
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei) {
                                return
                            }
                            val mac = deviceBean?.mac ?: ""
                            // The auto-off reminder is shown only while typeIsConnect is true.
                            if (DeviceManager.typeIsConnect(deviceBean)) {
                                BusUtils.post(CommonEvent(28, null))
                                showRemindAutoOffDialog(bean, 1)
                            }
                        }
                        "powerStatus" -> {    //powerStatus：开关机状态（"1"：开机状态）
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei) {
                                return
                            }
                            val isUnLock = if (!TextUtils.isEmpty(bean.lockStatus)) bean.lockStatus == "1" else false
                            setUnlockBtn(isUnLock)
                        }
                        "deleteShare", "unbound" -> {    //deleteShare、unbound：取消订阅并断开连接
                            // Not filtered by the current device: this unsubscribes the message's
                            // device topic and drops both the DeviceManager and the CalvadexBLEProxy
                            // links for its mac before posting event 8.
                            val mac = bean.mac ?: ""
                            MQTTUtils.unsubscribeSingle(
                                bean.device ?: ""
                            )
                            if (DeviceManager.isConnect(mac)) {
                                DeviceManager.disconnect(mac)
                            }
                            if (CalvadexBLEProxy.isConnect(mac)) {
                                CalvadexBLEProxy.disconnect(mac)
                            }
                            BusUtils.post(CommonEvent(8, null))
                        }
                    }
                }
            }

            11 -> {
                val bean = event.`object` as DeviceStatusBean
                val deviceBean = bean.deviceBean
                // The status bean must carry a non-null device and a Boolean result, or the cast
                // and !! throw.
                handlerScooterLockResult(deviceBean!!, bean.`object` as Boolean)
            }

            53 -> {
                val bean = event.`object` as DeviceStatusBean
                val deviceBean = bean.deviceBean
                val data = bean.`object` as BloomResult
                // Voltage is converted to a percentage. This path redraws but does not call
                // broadcastRideData.
                currentRidePower = PublicUtils.getDevicePowerPercentage(data.voltage).toString()
                setRideData()
            }

            24 -> {
                RidingHistoryActivity.start(context!!, deviceBean)
            }

            17 -> {
                if (event.`object` != null) {
                    val bean = event.`object` as DeviceSettingData
                    // 1 sets the light, 2 raises the gear, 3 lowers it and 4 sets the sport mode;
                    // other types are stored but do nothing.
                    setType = bean.setType
                    when (setType) {
                        1 -> {
                            setLight(bean.lightStatus)
                        }

                        2 -> {
                            addGear(bean.gear)
                        }

                        3 -> {
                            subGear(bean.gear)
                        }

                        4 -> {
                            setSportModel()
                        }
                    }

                }
            }

            51 -> {
                if (event.`object` != null) {
                    (event.`object` as MyResult<EndRideBean>).let { bean ->
                        uploadRideDataResult(bean)
                    }
                }
            }

            28 -> {
                // Forwarded as handler message 4 so the work runs on the main looper.
                handler.sendEmptyMessage(4)
            }

            33 -> {
                handler.sendEmptyMessage(5)
            }

            38 -> {
                if (event.`object` != null) {
                    val bean = event.`object` as StartRideBean
                    // Message 6 carries the StartRideBean in obj for the handler.
                    val message = Message()
                    message.obj = bean
                    message.what = 6
                    handler.sendMessage(message)
                }
            }

            39 -> {
                handler.sendEmptyMessage(7)
            }

            45 -> {
                if (event.`object` != null) {
                    val bean = event.`object` as ReportingNavData
                    deviceBean?.let { device ->
                        if (device.typeKey == "SoofunEBike_Ble_V1" ||
                            device.typeKey == "SoofunEBike_Circle_Ble_V1" ||
                            device.typeKey == "SoofunEBike_V1" ) {
                            if (DeviceManager.isConnect(device.mac) && !getScooterViewModel().isUpgrading()) {
                                DeviceManager.getSession(device.mac)?.let {
                                    getScooterViewModel().notificationEvent(it, 0x10, 1, bean.data)
                                    // A null fromLocal counts as not local, so the data is saved;
                                    // only data marked local skips saving.
                                    if (bean?.fromLocal != true) {
                                        getNaviMapViewModel().saveNaviTxt(bean)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            48 -> {
                if (event.`object` != null) {
                    bleDataReport(event.`object` as LockStatusBean)
                }
            }

            49 -> {
                checkDeleteRemindFirmwareUpgradeHint()
            }

            0 -> {
                logsProcess?.destroyRealtimeProcess()
            }
            // Unlike event 0, this also stops the adb logcat capture.
            57 -> {
                logsProcess?.destroyRealtimeProcess()
                LogUtils.stopAdbLogCat()
                LogUtils.d("VehicleChildFragment1", "停止日志打印，地址：${LogUtils.getLogsPath()}")
            }
            // Drops any queued message 11 so no notification is sent while upgrading.
            18 -> {
                getScooterViewModel().setUpgrading(true)
                handler.removeMessages(11)
            }
            19 -> {
                getScooterViewModel().setUpgrading(false)
                // Upgrade finished, so the notification is resent through message 11.
                handler.sendEmptyMessage(11)
            }
        }
    }

}
