package com.calvadex.commonui.home

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.DeviceRideData
import com.calvadex.commonutils.utils.AuxiliaryLocationUtils
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.SpUtils

class VehicleChildFragment1 : BaseFragment(), RealTimeProcess.RealtimeProcessListener {

    var deviceBean: DeviceBean? = null

    /**
     * These lateinit fields must be assigned before broadcastRideData or setRideData reads them.
     * Otherwise access throws.
     */
    private lateinit var currentRidePower: String  //当前功率
    lateinit var currentRideTime: String //当前骑行时间
    private lateinit var currentRideSpeed: String // 当前速度
    lateinit var currentRideDistance: String //单次里程
    lateinit var calories: String //卡路里
    var currentRideGear: Int = 0  //当前骑行档位
    var currentRideLightStatus: Boolean = false //当前骑行灯光状态
    private var currentSportModel: Int = 0 //当前骑行助力模式
    private lateinit var totalMileage: String //总里程
    private lateinit var averageSpeed: String //平均速度
    private lateinit var maxSpeed: String //最大速度
    private lateinit var emainingMileage: String //剩余里程
    private lateinit var totalCalories: String //总卡路里
    private lateinit var duration: String //骑行时长
    private lateinit var startTotalMileage: String //骑行开始总里程
    private lateinit var startTotalCalorie: String //骑行开始总卡路里
    private lateinit var lastRideDistance: String  //最后一次骑行里程
    private var totalDistance: Double = 0.toDouble() //当前骑行总里程

    private lateinit var mapRideDistance: String //地图单次骑行里程
    private lateinit var mapMaxSpeed: String //地图单次最大速度
    private lateinit var mapAverageSpeed: String //地图单次平均速度
    private lateinit var mapCalories: String //地图单次卡路里

    lateinit var totalRideTime_h: String //总骑行时长小时
    lateinit var totalRideTime_m: String //总骑行时长分钟
    private lateinit var currentRideTime_h: String //单次骑行小时
    private lateinit var currentRideTime_m: String //单次骑行分钟

    private val menuKey: ArrayList<String> = ArrayList()


    fun uploadRideData(logUrl: String?) {
        // Does nothing when deviceBean is null.
        deviceBean?.let { devices ->
            BusUtils.post(CommonEvent(55, null))

            //关闭定时获取定位坐标
            AuxiliaryLocationUtils.cancelLocationAlarm(true)

            //需要同步服务器最新数据
            synchronousData(devices.imei,true)

            // The new total sent to the server is the start mileage plus this ride's distance.
            val mileage = PublicUtils.toDouble(startTotalMileage) + PublicUtils.toDouble(mapRideDistance)

            deviceViewModel.uploadRideData(
                context!!,
                devices.imei,
                devices.mac,
                PublicUtils.replace(mapRideDistance),
                PublicUtils.replace(mapMaxSpeed),
                PublicUtils.replace(mapAverageSpeed), mileage.toString(),
                PublicUtils.replace(calories),
                logUrl ?: ""
            )


            LogUtils.i(
                "VehicleChildFragment1",
                "--------------  走了车辆结束骑行,单次里程：$mapRideDistance, 最大速度：$mapMaxSpeed, 平均速度：$mapAverageSpeed"
            )

            // Restores the screen-on behaviour from the always_on_flag setting once the ride ends.
            setScreenOn(SpUtils.getBooleanNotSp("always_on_flag"))
        }
    }

    //总骑行时长
    private fun getTotalRideTime(second: Long): String {
        // Leftover seconds are dropped, so 3725 s gives "01h02m" and stores "01" and "02" for the
        // hour and minute views.
        val hour = second / 3600
        val min = (second % 3600) / 60
        totalRideTime_h = setTimeFormat(hour) ?: "00"
        totalRideTime_m = setTimeFormat(min) ?: "00"
        return String.format("%sh%sm", setTimeFormat(hour), setTimeFormat(min))
    }

    //计算骑行时间
    fun getRideTime(second: Long): String {
        // Same split as the total time, but it fills the single-ride hour and minute fields. For
        // example, 59 s gives "00h00m".
        val hour = second / 3600
        val min = (second % 3600) / 60
        currentRideTime_h = setTimeFormat(hour) ?: "00"
        currentRideTime_m = setTimeFormat(min) ?: "00"
        return String.format("%sh%sm", setTimeFormat(hour), setTimeFormat(min))
    }

    //不足两位补零
    private fun setTimeFormat(time: Long): String {
        // Only single digits are padded. 125 stays "125".
        return if (time < 10) "0$time" else "" + time.toString()
    }


    /**
     * 广播骑行数据
     */
    fun broadcastRideData() {
        // Any exception, including reading a lateinit field that is not yet set, is only printed.
        // No ride event is posted on that call.
        try {
            // Ride status is kept per mac. A missing value counts as "0", and only "1" is treated
            // as riding.
            var rideStatus = SpUtils.getStringNotSp(
                String.format(
                    "%s_ride_status",
                    deviceBean?.mac ?: "",
                )
            ) ?: "0"

            //骑行中
            if (DeviceManager.typeIsConnect(deviceBean) && rideStatus == "1") {
                //计算骑行距离
                val tempValue = PublicUtils.toDouble(currentRideDistance) - PublicUtils.toDouble(lastRideDistance)
                // Only increments from 0 to 0.2 are added to the ride distance. Negative steps,
                // such as a counter reset, and larger jumps are dropped. lastRideDistance is still
                // moved forward below, so a dropped jump is never counted later.
                if (tempValue in 0.0..0.2) {
                    totalDistance = if (totalDistance > 0) {
                        totalDistance + tempValue
                    } else {
                        // On the first counted sample, the distance from the ride's start mileage
                        // is used if it is also within 0 to 0.2. Otherwise the plain step is used.
                        // A negative start mileage leaves totalDistance unchanged.
                        if (PublicUtils.toDouble(startTotalMileage) >= 0) {
                            val diffFromStart = PublicUtils.toDouble(currentRideDistance) - PublicUtils.toDouble(startTotalMileage)
                            if (diffFromStart in 0.0..0.2) diffFromStart else tempValue
                        } else {
                            totalDistance
                        }
                    }
                }
                lastRideDistance = currentRideDistance
                // Negative totals show as 0. A null result from rounding falls back to "0.00".
                mapRideDistance = PublicUtils.doubleRetainTwo(if (totalDistance < 0) 0.0 else totalDistance)?:"0.00"

                //最大速度
                if (PublicUtils.toDouble(
                        currentRideSpeed
                    ) > PublicUtils.toDouble(mapMaxSpeed)
                ) {
                    // Compared as numbers but stored as the raw speed string.
                    mapMaxSpeed = currentRideSpeed
                }

                //平均速度
                // 当前时间（ms）减去记录的时间（ms)
                val current = System.currentTimeMillis()
                val orderTime =
                    SpUtils.getLongNotSp(String.format("%s_ride_unlock_timestamp", deviceBean?.mac ?: ""))
                // Seconds since the unlock timestamp stored for this mac. For example, 1800 s
                // gives 0.5 h, and 6.00 km over 0.5 h gives an average of 12.00.
                val diff = (current - orderTime) / 1000
                if (PublicUtils.toDouble(mapRideDistance) > 0 && diff > 0) {

                    val hour = PublicUtils.divide((diff.toString()).toDouble(), ("3600").toDouble())

                    LogUtils.i("787878787", "-------------------  时间 ： $hour     $diff")
                    if (hour > 0) {
                        var speed = PublicUtils.doubleRetainTwo(
                            PublicUtils.divide(
                                PublicUtils.toDouble(
                                    mapRideDistance
                                ), hour
                            )
                        )?:"0.00"
                        // The average is capped at the ride's max speed whenever a positive max
                        // exists. With no max yet, the computed value is kept.
                        mapAverageSpeed =
                            if (
                                PublicUtils.toDouble(speed)
                                < PublicUtils.toDouble(mapMaxSpeed)
                            ) {
                                speed
                            } else {
                                if (PublicUtils.toDouble(mapMaxSpeed) > 0) {
                                    mapMaxSpeed
                                } else {
                                    speed
                                }
                            }
                    }
                }

                //骑行卡路里
                var cal = PublicUtils.toDouble(calories) - PublicUtils.toDouble(startTotalCalorie)
                // Calories are counted from the ride's starting total. A reading below that start
                // is clamped to 0, and the result is rounded to a whole number, so 12.6 becomes
                // 13.
                if (cal < 0) {
                    cal = 0.0
                }
                mapCalories = Math.round(cal).toString()

                LogUtils.i(
                    "787878787", "------------------------  " +
                            "骑行换算数据：  mapRideDistance = $mapRideDistance " +
                            " mapMaxSpeed = $mapMaxSpeed " +
                            " mapAverageSpeed = $mapAverageSpeed " +
                            "mapCalories = $mapCalories"
                )

            }
            // Posted on every call, whether or not a ride is in progress. The map values then keep
            // their last computed state when not riding.
            BusUtils.postSticky(
                CommonEvent(
                    12, DeviceRideData(
                        currentRideTime,
                        currentRideTime_h,
                        currentRideTime_m,
                        currentRidePower,
                        currentRideSpeed,
                        currentRideDistance,
                        currentRideGear,
                        currentRideLightStatus,
                        currentSportModel,
                        deviceBean,
                        emainingMileage,
                        totalMileage,
                        averageSpeed,
                        maxSpeed,
                        calories,
                        duration,
                        rideStatus,
                        menuKey,
                        mapRideDistance,
                        mapMaxSpeed,
                        mapAverageSpeed,
                        mapCalories
                    )
                )
            )
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    //设置英制骑行数据
    private fun setMiRideData() {
        // Zero or negative speed is shown as "0" instead of being converted.
        view!!.findViewById<TextView>(R.id.speed_tv)?.text = if (PublicUtils.toDouble(
                currentRideSpeed
            ) > 0
        ) {
            PublicUtils.kilometerToMile(currentRideSpeed)
        } else {
            "0"
        }
        view!!.findViewById<TextView>(R.id.speed_unit)?.text = getString(R.string.mi_h)

        view!!.findViewById<TextView>(R.id.single_mileage_tv)?.text =
            PublicUtils.kilometerToMile(currentRideDistance)
        view!!.findViewById<TextView>(R.id.single_mileage_unit)?.text = getString(R.string.mi)

        view!!.findViewById<TextView>(R.id.recharge_mileage_tv)?.text =
            if (emainingMileage != "--") PublicUtils.kilometerToMile(emainingMileage) else "--"
        view!!.findViewById<TextView>(R.id.recharge_mileage_unit)?.text = getString(R.string.mi)

        // Total mileage is shown as a whole number after conversion.
        view!!.findViewById<TextView>(R.id.total_mileage_tv)?.text =
            Math.round(PublicUtils.kilometerToMile(totalMileage).toDouble())
                .toString()
        view!!.findViewById<TextView>(R.id.total_mileage_unit)?.text = getString(R.string.mi)

        view!!.findViewById<TextView>(R.id.average_speed_tv)?.text =
            PublicUtils.kilometerToMile(averageSpeed)
        view!!.findViewById<TextView>(R.id.average_speed_unit)?.text = getString(R.string.mi_h)

        view!!.findViewById<TextView>(R.id.max_speed_tv)?.text =
            PublicUtils.kilometerToMile(maxSpeed)
        view!!.findViewById<TextView>(R.id.max_speed_unit)?.text = getString(R.string.mi_h)
    }

    /**
     * Requires the fragment view to exist, because every view!! throws otherwise. Units follow the
     * per-mac mile flag.
     */
    fun setRideData() {
        val typeIsConnect = DeviceManager.typeIsConnect(
            deviceBean
        )

        //英制***************************************************************************************
        if (SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", deviceBean?.mac ?: ""))) {
            setMiRideData()
        } else { //公制***************************************************************************************
            view!!.findViewById<TextView>(R.id.speed_tv)?.text = if (PublicUtils.toDouble(
                    currentRideSpeed
                ) > 0
            ) {
                currentRideSpeed
            } else {
                "0"
            }
            view!!.findViewById<TextView>(R.id.speed_unit)?.text = getString(R.string.km_h)

            view!!.findViewById<TextView>(R.id.single_mileage_tv)?.text =
                currentRideDistance
            view!!.findViewById<TextView>(R.id.single_mileage_unit)?.text = getString(R.string.km)

            view!!.findViewById<TextView>(R.id.recharge_mileage_tv)?.text =
                emainingMileage
            view!!.findViewById<TextView>(R.id.recharge_mileage_unit)?.text =
                getString(R.string.km)

            view!!.findViewById<TextView>(R.id.total_mileage_tv)?.text =
                Math.round(PublicUtils.toDouble(totalMileage))
                    .toString()
            view!!.findViewById<TextView>(R.id.total_mileage_unit)?.text =
                getString(R.string.km)

            view!!.findViewById<TextView>(R.id.average_speed_tv)?.text =
                averageSpeed
            view!!.findViewById<TextView>(R.id.average_speed_unit)?.text =
                getString(R.string.km_h)

            view!!.findViewById<TextView>(R.id.max_speed_tv)?.text = maxSpeed
            view!!.findViewById<TextView>(R.id.max_speed_unit)?.text = getString(R.string.km_h)
        }

        //功率
        view!!.findViewById<TextView>(R.id.power_tv)?.text =
            currentRidePower

        //档位
        view!!.findViewById<TextView>(R.id.gear_tv)?.text = currentRideGear.toString()


        //卡路里
        view!!.findViewById<TextView>(R.id.calories_tv)?.text =
            totalCalories

        //总时长小时
        view!!.findViewById<TextView>(R.id.ride_time_h_tv)?.text =
            totalRideTime_h

        //总时长分钟
        view!!.findViewById<TextView>(R.id.ride_time_m_tv)?.text =
            totalRideTime_m

        //灯光
        view!!.findViewById<ImageView>(R.id.light_img)?.let {
            if (currentRideLightStatus) {
                it.setImageResource(R.drawable.light_press)
            } else {
                it.setImageResource(R.drawable.light)
            }
        }
        //灯光
        view!!.findViewById<TextView>(R.id.light_tv)?.let {
            if (currentRideLightStatus) {
                it.text = getString(R.string.lights_on)
            } else {
                it.text = getString(R.string.lights_off)
            }
        }

        //档位****************
        if (typeIsConnect) { //在线
            //档位
            view!!.findViewById<ImageView>(R.id.gear_img)?.setImageResource(R.drawable.gear_bg_press)
            view!!.findViewById<TextView>(R.id.gear_tv)?.setTextColor(
                ContextCompat.getColor(context!!, R.color.main_color)
            )
        } else { //离线
            //档位
            view!!.findViewById<ImageView>(R.id.gear_img)?.setImageResource(R.drawable.gear_bg)
            view!!.findViewById<TextView>(R.id.gear_tv)?.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.description_color_press
                )
            )
        }
        // Gear 255 overrides the gear text and image set just above, so it must stay after the
        // online and offline styling.
        if (currentRideGear == 255) {

            //档位
            view!!.findViewById<TextView>(R.id.gear_tv)?.text = ""
            view!!.findViewById<ImageView>(R.id.gear_img)?.setImageResource(
                if (typeIsConnect) R.drawable.model_eco_press else R.drawable.model_eco
            )

        }
        //档位****************

        when (currentSportModel) {
            // Sport model values other than 0, 1 and 2 leave the mode image as it was.
            0 -> {
                //助力模式
                view!!.findViewById<ImageView>(R.id.model_img)?.setImageResource(
                    if (typeIsConnect) R.drawable.model_eco_press else R.drawable.model_eco
                )
            }
            1 -> {
                //助力模式
                view!!.findViewById<ImageView>(R.id.model_img)?.setImageResource(
                    if (typeIsConnect) R.drawable.model_sport_press else R.drawable.model_sport
                )
            }
            2 -> {
                //助力模式
                view!!.findViewById<ImageView>(R.id.model_img)?.setImageResource(
                    if (typeIsConnect) R.drawable.model_normal_press else R.drawable.model_normal
                )
            }
        }

    }

}
