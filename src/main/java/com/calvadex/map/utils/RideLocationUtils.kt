/*
 * Tracks one or more rides in a shared in-memory list, keyed by device mac, and builds each ride's
 * path, last-segment distance, speed and running total from periodic location callbacks. startRide
 * registers a RideBean, then creates and starts a LocationClient. Each callback either appends an
 * accurate phone fix or, when accuracy is poor, falls back to a recent firmware-reported position
 * read from stored preferences. The getters read each mac's first and last path points as strings,
 * and getAddress and getStartAndEndAddress turn such strings into address text through MapUtils.
 * stopRide drops a ride and, once no ride remains, stops and clears the client, so the list and
 * the client share one lifecycle.
 */
package com.calvadex.map.utils

import android.content.Context
import android.text.TextUtils
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.utils.AuxiliaryLocationUtils
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.R
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

object RideLocationUtils {
    private const val TAG = "RideLocationUtils"
    /**
     * Null until the first startRide and again after stopRide empties rideList; isStartLocation
     * reports exactly this.
     */
    private var mLocationClient: LocationClient? = null
    /**
     * Rides are kept in insertion order. Nothing stops two entries with the same mac, and every
     * lookup by mac returns the first one.
     */
    private val rideList: ArrayList<RideBean> = ArrayList()

    /**
     * 走了启动定位
     */
    fun startRide(context: Context, mac: String) {
        // Registers the ride before the client exists, so the first callback already finds it in
        // rideList. A repeated call with the same mac adds a second entry.
        addRide(mac)
        LogUtils.i(
            TAG,
            "-------------------------------------------------  走了启动定位"
        )
        // A new client replaces mLocationClient on every call. Phone fixes update every ride in
        // rideList; the firmware fallback only this mac's ride.
        mLocationClient = LocationClient(
            context,
            object : LocationClient.LocationCallBack {
                override fun locationCall(call: LocationCall?) {
                    if (call != null) {
                        LogUtils.i(
                            TAG,
                            "------------------- " + call.lat + "  " + call.lon + "  " + call.myAddress + "   " + call.accuracy
                        )
                        // Fixes with accuracy up to 30 go straight into the path; anything above
                        // falls through to the firmware branch below.
                        if (call.accuracy <= 30) {
                            //精度小于等于30
                            for (bean in rideList) {
                                // Only a ride's first fix is stored without a distance. After
                                // that, a fix equal to the last point is dropped, so distance and
                                // speed keep their previous values.
                                if (bean.ridePath.size > 0) {
                                    val oldLatLng = bean.ridePath.get(bean.ridePath.size - 1)
                                    val newLatLng = LatLng(call.lat, call.lon)
                                    if (oldLatLng.latitude != newLatLng.latitude || oldLatLng.longitude != newLatLng.longitude) {
                                        bean.ridePath.add(newLatLng)
                                        // The encoded string is rebuilt from the whole path on
                                        // each append, which keeps pathStr in step with ridePath.
                                        bean.pathStr = PolyUtil.encode(bean.ridePath)
                                        // distance holds only the last segment, not the ride
                                        // total; totalDistance carries the sum.
                                        bean.distance =
                                            PolyUtil.computeDistanceBetween(
                                                oldLatLng,
                                                newLatLng
                                            )
                                        //每3秒定位一次，米/秒换算为千米/时
                                        bean.speed = bean.distance / 3 * 3.6
                                        LogUtils.i(
                                            TAG,
                                            "------------------- " + call.lat + "  " + call.lon + "  " + call.myAddress + "   " + call.accuracy + "  距离： " + bean.distance
                                        )
                                        bean.totalDistance =
                                            PublicUtils.add(bean.totalDistance, bean.distance)
                                    }
                                } else {
                                    // The first accurate fix seeds the path. Distance, speed and
                                    // total stay untouched until a second point arrives.
                                    bean.ridePath.add(LatLng(call.lat, call.lon))
                                    bean.pathStr = PolyUtil.encode(bean.ridePath)
                                }
                            }
                        } else {
                            //精度不足时使用固件上报的定位辅助
                            if (!AuxiliaryLocationUtils.isScreenOn) {
                                //锁屏状态开启屏幕唤醒锁
                                AuxiliaryLocationUtils.acquireWakeLock(context)
                            }
                            if (AuxiliaryLocationUtils.isAuxiliaryLocation) {
                                //开启定时器
                                AuxiliaryLocationUtils.initLocationAlarm(context)
                            }
                            // Firmware positions are stored per device; for example, mac AA:BB
                            // reads the key AA:BB_ride_location_mqtt.
                            val spKey = String.format(
                                "%s_ride_location_mqtt",
                                mac
                            )
                            //固件上报的定位信息
                            val spString = SpUtils.getStringNotSp(spKey)
                            // With no stored string, this poor phone fix leaves every path
                            // unchanged.
                            if (!TextUtils.isEmpty(spString)) {
                                val bean =
                                    Gson().fromJson(spString, MQTTBean::class.java)
                                if (!TextUtils.isEmpty(bean.gTime) && !TextUtils.isEmpty(bean.lat) && !TextUtils.isEmpty(
                                        bean.lng
                                    )
                                ) {
                                    LogUtils.i(
                                        TAG,
                                        "---------mptt上报定位信息---------- " + bean.gTime + "  " + bean.lat + "  " + bean.lng + "   " + bean.device
                                    )
                                    // Age is measured in seconds against the current epoch
                                    // seconds. With now at 1000, a gTime of 970 gives 30 and is
                                    // accepted, while 930 gives 70 and is skipped. A gTime ahead
                                    // of the clock gives a negative age and also passes.
                                    val gTime =
                                        (System.currentTimeMillis() / 1000) - (bean.gTime.toLong())
                                    if (gTime < 60) {
                                        //1分钟之内的定位
                                        for (ride in rideList.filter { it.mac == mac }) {
                                            if (ride.ridePath.size > 0) {
                                                val oldLatLng =
                                                    ride.ridePath.get(ride.ridePath.size - 1)
                                                val newLatLng = LatLng(
                                                    bean.lat.toDouble(),
                                                    bean.lng.toDouble()
                                                )
                                                val phoneLatLng =
                                                    LatLng(call.lat, call.lon)
                                                // The inaccurate phone fix is never stored here; it
                                                // only serves as the yardstick for judging the
                                                // firmware point.
                                                val phoneDistance =
                                                    PolyUtil.computeDistanceBetween(
                                                        oldLatLng,
                                                        phoneLatLng
                                                    )
                                                val distance =
                                                    PolyUtil.computeDistanceBetween(
                                                        oldLatLng,
                                                        newLatLng
                                                    )
                                                if (oldLatLng.latitude != newLatLng.latitude || oldLatLng.longitude != newLatLng.longitude) {
                                                    // The firmware point is taken only when it lies
                                                    // closer to the last point than the phone fix does.
                                                    // With the phone fix 80 m away and the firmware
                                                    // point 20 m away, the 20 m segment is added and
                                                    // speed becomes 24 km/h.
                                                    if (distance < phoneDistance) {
                                                        //固件上报定位距离小于手机内部上报距离
                                                        ride.ridePath.add(newLatLng)
                                                        ride.pathStr =
                                                            PolyUtil.encode(ride.ridePath)
                                                        ride.distance =
                                                            PolyUtil.computeDistanceBetween(
                                                                oldLatLng,
                                                                newLatLng
                                                            )
                                                        //每3秒定位一次，米/秒换算为千米/时
                                                        ride.speed = ride.distance / 3 * 3.6
                                                        ride.totalDistance = PublicUtils.add(
                                                            ride.totalDistance,
                                                            ride.distance
                                                        )
                                                        LogUtils.i(
                                                            TAG,
                                                            "----------添加了固件上报定位--------- 总距离： " + ride.totalDistance
                                                        )
                                                    }
                                                }
                                            } else {
                                                // An empty path takes the fresh firmware point
                                                // directly, with no comparison against the phone
                                                // fix.
                                                ride.ridePath.add(
                                                    LatLng(
                                                        bean.lat.toDouble(),
                                                        bean.lng.toDouble()
                                                    )
                                                )
                                                ride.pathStr = PolyUtil.encode(ride.ridePath)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },
            3000
        )
        // Goes through startLocation, which acts on whichever client mLocationClient holds at that
        // moment.
        startLocation()
    }

    fun startLocation() {
        // Does nothing when no ride has created a client yet.
        mLocationClient.let {
            it?.startLocation()
        }
    }

    fun stopLocation() {
        // Pauses updates without clearing mLocationClient, so isStartLocation still returns true
        // afterwards; only stopRide clears it.
        mLocationClient.let {
            it?.stopLocation()
        }
    }

    fun isStartLocation(): Boolean {
        return mLocationClient != null
    }

    fun isHaveARide(): Boolean {
        return !rideList.isEmpty()
    }

    fun isRide(mac: String): Boolean {
        for (bean: RideBean in rideList) {
            // The match is exact string equality on mac.
            if (mac == bean.mac) {
                return true
            }
        }
        return false
    }

    fun addRide(mac: String) {
        // The key is derived from the mac; for example, AA:BB reads AA:BB_ride_unlock_timestamp.
        val lastTimeKey = String.format("%s_ride_unlock_timestamp", mac)
        //开锁时间
        val lastTime = SpUtils.getLongNotSp(lastTimeKey)
        LogUtils.i(
            TAG,
            "------------------------------   开锁时间： " + lastTime
        )
        val bean = RideBean()
        bean.mac = mac
        // A stored unlock time is used only when it is positive; zero or below falls back to the
        // current time in milliseconds.
        bean.startTime = if (lastTime > 0) lastTime else System.currentTimeMillis()
        rideList.add(bean)
    }

    /**
     * Returns the first ride with this mac, or null when none is active. The result is the live
     * list entry, so later callbacks keep changing it.
     */
    fun getData(mac: String): RideBean? {
        var rideBean: RideBean? = null
        for (bean: RideBean in rideList) {
            if (mac == bean.mac) {
                rideBean = bean
                break
            }
        }
        return rideBean
    }

    fun getStartAndEndAddress(
        context: Context,
        startLat: String,
        startLng: String,
        endLat: String,
        endLng: String,
        listener: StartAndEndAddressListener
    ) {
        // The two lookups run one after the other: the end address is requested only after the
        // start address has come back, and the listener fires once with both.
        getAddress(context, startLat, startLng, object : AddressListener {
            override fun resultAddress(startAddress: String) {
                getAddress(context, endLat, endLng, object : AddressListener {
                    override fun resultAddress(endAddress: String) {
                        listener.resultAddress(startAddress, endAddress)
                    }
                })
            }
        })
    }

    fun getAddress(context: Context, lat: String, lng: String, listener: AddressListener) {
        // An empty coordinate skips the map lookup and reports the unknown_address string at once,
        // on the calling thread.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            MapUtils.getAddressFromLatLng(
                context,
                LatLng(lat.toDouble(), lng.toDouble()),
                object : AddressListener {
                    override fun resultAddress(address: String) {
                        listener.resultAddress(address)
                    }
                })
        } else {
            val address = context.getString(R.string.unknown_address)
            listener.resultAddress(address)
        }
    }

    /**
     * Returns the latitude of the first path point as text, or an empty string when the mac has no
     * ride or only rides with empty paths. A matching ride with an empty path is passed over in
     * favour of a later one with the same mac.
     */
    fun getStartLat(mac: String): String {
        var lat = ""
        if (isRide(mac)) {
            for (bean: RideBean in rideList) {
                if (mac == bean.mac && bean.ridePath.size > 0) {
                    lat = bean.ridePath.get(0).latitude.toString()
                    break
                }
            }
        }
        return lat
    }

    /**
     * Same lookup as getStartLat, returning the longitude of the first point.
     */
    fun getStartLng(mac: String): String {
        var lng = ""
        if (isRide(mac)) {
            for (bean: RideBean in rideList) {
                if (mac == bean.mac && bean.ridePath.size > 0) {
                    lng = bean.ridePath.get(0).longitude.toString()
                    break
                }
            }
        }
        return lng
    }

    /**
     * Reads the most recent point. The callbacks keep appending to the path, so the value changes
     * while the ride runs.
     */
    fun getEndLat(mac: String): String {
        var lat = ""
        if (isRide(mac)) {
            for (bean: RideBean in rideList) {
                if (mac == bean.mac && bean.ridePath.size > 0) {
                    lat = bean.ridePath.get(bean.ridePath.size - 1).latitude.toString()
                    break
                }
            }
        }
        return lat
    }

    /**
     * Longitude counterpart of getEndLat; it returns an empty string under the same conditions.
     */
    fun getEndLng(mac: String): String {
        var lng = ""
        if (isRide(mac)) {
            for (bean: RideBean in rideList) {
                if (mac == bean.mac && bean.ridePath.size > 0) {
                    lng = bean.ridePath.get(bean.ridePath.size - 1).longitude.toString()
                    break
                }
            }
        }
        return lng
    }

    fun stopRide(mac: String) {
        LogUtils.i(
            TAG,
            "-------------------------------------------------  走了结束骑行"
        )
        // An unknown mac leaves both the list and the client untouched.
        if (!isRide(mac)) {
            return
        }
        var rideBean: RideBean? = null
        for (bean: RideBean in rideList) {
            if (mac == bean.mac) {
                rideBean = bean
                break
            }
        }
        if (rideBean != null) {
            // Only the first entry with this mac is removed, so a duplicate entry keeps the mac
            // reported as riding.
            rideList.remove(rideBean)
        }
        // All rides share one client, so it is stopped and dropped only when the last ride ends; a
        // later startRide builds a new one.
        if (rideList.isEmpty()) {
            LogUtils.i(
                TAG,
                "-------------------------------------------------  走了停止定位"
            )
            mLocationClient?.stopLocation()
            if (mLocationClient != null) {
                mLocationClient = null
            }
        }
    }

    fun queryHistoryTrack(context: Context, mac: String, page: Int) {
    }
}
