/*
 * Wraps the server's device, ride, sharing, firmware, reminder and message endpoints behind one
 * method per request, each returning right away and reporting its result later through an
 * OnResultListener. Every method builds a Retrofit call from
 * RetrofitHttp.getRetrofit(0).create(Api::class.java), fills path arguments and a String-to-String
 * form map, and enqueues a callback object dedicated to that endpoint. Each callback receives this
 * repository, the caller's listener and the context. Besides the context, the only shared state is
 * a set of SpUtils keys keyed by imei or mac: a ride record id and ride targets read by
 * uploadRideInfo and reportTargetData, and an unlock timestamp read by uploadBleUnlock. The two
 * firmware queries also rewrite the DeviceFirmwareVersionBean objects the caller passes in before
 * the request goes out, and handlerFirmwareVersionData fills in new-version fields from a server
 * bean.
 */
package com.calvadex.commonui.data

import android.content.Context
import android.text.TextUtils
import android.text.format.Formatter
import com.calvadex.commonui.network.Api
import com.calvadex.commonui.network.bean.BatteryBean
import com.calvadex.commonui.network.bean.BfFirmwareBean
import com.calvadex.commonui.network.bean.BindResult
import com.calvadex.commonui.network.bean.ConfigKeyBean
import com.calvadex.commonui.network.bean.DeviceFirmwareVersionBean
import com.calvadex.commonui.network.bean.GearSettingBean
import com.calvadex.commonui.network.bean.NewsBean
import com.calvadex.commonui.network.bean.RemindBean
import com.calvadex.commonui.network.bean.RideStatisticsBean
import com.calvadex.commonui.network.bean.RideTotalDataBean
import com.calvadex.commonui.network.bean.TrajectoryBean
import com.calvadex.commonui.network.bean.UserRankingBean
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.RetrofitHttp
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.EndRideBean
import com.calvadex.commonutils.network.bean.FunctionMenuBean
import com.calvadex.commonutils.network.bean.LastRideDataBean
import com.calvadex.commonutils.network.bean.RankingListBean
import com.calvadex.commonutils.network.bean.RideDataBean
import com.calvadex.commonutils.network.bean.RidingHistoryBean
import com.calvadex.commonutils.network.bean.ShareDeviceBean
import com.calvadex.commonutils.network.bean.SynchronousDataBean
import com.calvadex.commonutils.network.bean.TotalDeviceBean
import com.calvadex.commonutils.utils.AESUtil
import com.calvadex.commonutils.utils.SpUtils
import com.soltavex.support.ble.utils.HexString
import java.util.Locale

/**
 * Keeps only the Context it is built with; each request creates a fresh Api proxy, so no
 * per-request state lives in the repository between calls. Calls may be made in any order and
 * overlap, since nothing here waits on an earlier request.
 */
class DeviceRepository(val context: Context) {
    /**
     * 获取骑行会话总信息
     */
    fun getRideTotalData(imei: String, listener: OnResultListener<RideTotalDataBean>) {
        // The imei is the only input and goes straight to the Api method; no form map is built.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getRideTotalData(imei)
        // The object returned by isShow is what gets enqueued, so isShow hands back the configured
        // callback itself; the listener is called from that callback, not from this method.
        call.enqueue(RideTotalDataCallback(this, listener, context).isShow(false, true))
    }

    fun getRidingHistory(
        imei: String,
        pageNo: Int,
        listener: OnResultListener<ArrayList<RidingHistoryBean>>
    ) {
        val map = HashMap<String, String>()
        map["pageSize"] = "10"
        // Only imei and pageNo reach the Api call; the page number is passed through unchanged,
        // with no check for zero or negative values.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getRidingHistory(imei,pageNo)
        call.enqueue(RidingHistoryCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 删除骑行记录
     * @param ids 后台骑行记录的id集合 1,2,3
     */
    fun deleteRidingHistory(ids:String, listener: OnResultListener<Int>) {
        val map = HashMap<String, String>()
        // The ids string is sent unchanged as the single "ids" field, so the caller must join the
        // record ids itself, for example "1,2,3" for three records.
        map["ids"] = ids
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).deleteRidingHistory(map)
        call.enqueue(DeleteRidingHistoryCallback(this, listener, context).isShow(true, true))
    }

    /**
     * 获取骑行统计信息
     * @param timeType 时间类型：1-日，2-周，3-月，4-年
     * @param date 统计时间 yyyy-MM-dd 或 yyyy-MM 或 yyyy
     */
    fun getRideStatisticsData(
        imei: String,
        type: String,
        timeType: String,
        date: String,
        listener: OnResultListener<RideStatisticsBean>
    ) {
        val map = HashMap<String, String>()
        // An empty or null date is left out, so the map may be empty and only imei, type and
        // timeType identify the statistics period in that case.
        if(!TextUtils.isEmpty(date)){
            map["date"] = date
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getRideStatisticsData(imei,type,timeType,map)
        call.enqueue(
            RideStatisticsDataCallback(
                this,
                listener,
                context
            ).isShow(true, true)
        )
    }

    /**
     * 根据 mac 获取设备信息
     */
    fun getInfoByMac(
        isShow: Boolean,
        mac: String,
        listener: OnResultListener<DeviceBean>
    ) {
        // The mac is passed to the Api exactly as given; its case and separators are not
        // normalised here, so callers must supply the form the server expects.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getInfoByMac(
            mac
        )
        // Unlike most methods here, the first isShow flag comes from the caller rather than being
        // fixed.
        call.enqueue(
            InfoByMacCallback(
                this,
                listener,
                context
            ).isShow(isShow, true)
        )
    }

    /**
     * 根据 number(设备id)获取设备信息
     */
    fun getInfoByNumber(
        isShow: Boolean,
        number: String,
        listener: OnResultListener<DeviceBean>
    ) {
        // Looks the device up by its number instead of its mac; the listener type is DeviceBean,
        // the same as getInfoByMac.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getInfoByNumber(number)
        call.enqueue(
            InfoByNumberCallback(
                this,
                listener,
                context
            ).isShow(isShow, true)
        )
    }

    /**
     * 绑定设备
     * @param name           设备名称
     * @param password       蓝牙开锁密码
     * @param bluName        自定义蓝牙名称(range:1-16)
     */
    fun bindDevice(
        mac: String, name: String, password: String, bluName: String,
        listener: OnResultListener<BindResult>
    ) {
        val map = HashMap<String, String>()
        // Each of name, password and bluName is sent only when non-empty, so bindDevice(mac, "",
        // "", "", l) binds with an empty map and only the mac path argument. The password here is
        // sent as given, while modifyDeviceInfo and modifyBlePsw AES-encrypt theirs.
        if (!TextUtils.isEmpty(name)) {
            map["name"] = name
        }
        if (!TextUtils.isEmpty(password)) {
            map["password"] = password
        }
        if (!TextUtils.isEmpty(bluName)) {
            map["bluName"] = bluName
        }
        val call = RetrofitHttp.getRetrofit(0).create(Api::class.java).bindDevice(mac,map)
        call.enqueue(BindDeviceCallback(this, listener, context).isShow(true, true))
    }

    /**
     * 获取分享/授权列表
     */
    fun getShareList(
        mac: String,
        listener: OnResultListener<ArrayList<ShareDeviceBean>>
    ) {
        // The mac is the only argument; the listener receives a list of ShareDeviceBean.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getShareList(mac)
        call.enqueue(ShareListCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 分享锁给其他用户
     */
    fun shareDevice(
        lockId: String,
        account: String,
        type: String,
        startDate: String,
        endDate: String,
        role: String,
        inviteUid: String,
        listener: OnResultListener<Int>
    ) {
        val map = HashMap<String, String>()
        // All seven share fields are put into the map unconditionally, so an empty startDate or
        // inviteUid is sent as an empty value rather than being dropped as bindDevice does.
        map["lockId"] = lockId
        map["account"] = account
        map["type"] = type
        map["startDate"] = startDate
        map["endDate"] = endDate
        map["role"] = role
        map["inviteUid"] = inviteUid
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).shareDevice(map)
        call.enqueue(ShareDeviceCallback(this, listener, context).isShow(true, true))
    }

    /**
     * 取消分享锁
     */
    fun deleteShare(
        shareId: String,
        listener: OnResultListener<Int>
    ) {
        // Cancels one share by its shareId, passed as the only argument.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).deleteShare(shareId)
        call.enqueue(DeleteShareCallback(this, listener, context).isShow(true, true))
    }

    fun deleteOtherShare(
        lockId: String,
        listener: OnResultListener<Int>
    ) {
        // Unlike deleteShare, this one is keyed by lockId rather than by a share id.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).deleteOtherShare(lockId)
        call.enqueue(DeleteOtherShareCallback(this, listener, context).isShow(true, true))
    }

    /**
     * 获取新设备列表
     */
    fun getNewDeviceList(
        isShow: Boolean,
        listener: OnResultListener<TotalDeviceBean>
    ) {
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getNewDeviceList(0)
        call.enqueue(
            NewDeviceListCallback(
                this,
                listener,
                context
            ).isShow(isShow, true)
        )
    }

    /**
     * 删除设备
     */
    fun deleteDevice(id: String, listener: OnResultListener<Int>) {
        // The id is passed unchanged as the only argument to the delete call.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).deleteDevice(id)
        call.enqueue(DeleteDeviceCallback(this, listener, context).isShow(true, true))
    }

    /**
     * 远程开锁
     * @param type  unlock-开锁 lock-关锁
     */
    fun networkUnlock(imei: String, type: String, listener: OnResultListener<Int>) {
        val map = HashMap<String, String>()
        // The type is the only form field and is not checked here; the doc comment names "unlock"
        // and "lock" as its values.
        map["type"] = type
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).networkUnlock(imei, map)
        call.enqueue(
            NetworkUnlockCallback(
                this,
                listener,
                context
            ).isShow(false, true)
        )
    }

    /**
     * 远程关锁
     */
    fun networkLock(imei: String, listener: OnResultListener<Int>) {
        // The form map stays empty, so the imei path argument alone identifies the device.
        val map = HashMap<String, String>()
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).networkLock(imei, map)
        call.enqueue(NetworkLockCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 编辑设备信息
     * @param mac  设备mac
     * @param name  设备名称
     * @param lockType 设备id
     * @param lockColor  锁的颜色
     * @param password 密码
     * @param type     标示符 1  完善锁信息  2  修改锁辅助锁
     * @param rfidList  锁RFID
     * @param parentId 联系锁
     * @param icon 设备图标
     */
    fun modifyDeviceInfo(
        mac: String,
        name: String,
        lockType: String,
        lockColor: String,
        parentId: String,
        password: String,
        rfidList: String,
        icon: String,
        type: String,
        listener: OnResultListener<Int>
    ) {
        val map = java.util.HashMap<String, String>()
        // Every field is optional: an empty argument is left out of the request rather than sent
        // as an empty value. For example, changing only the name sends a map holding just "name".
        if (!TextUtils.isEmpty(name)) {
            map["name"] = name
        }
        if (!TextUtils.isEmpty(lockType)) {
            map["lockType"] = lockType
        }
        if (!TextUtils.isEmpty(lockColor)) {
            map["lockColor"] = lockColor
        }
        if (!TextUtils.isEmpty(parentId)) {
            map["parentId"] = parentId
        }
        if (!TextUtils.isEmpty(password)) {
            // The password is encrypted with AESUtil.aesEncrypt under AESUtil.PHONE_KEY before it
            // enters the map, so the plain text is never put into the request.
            map["password"] = AESUtil.aesEncrypt(password,AESUtil.PHONE_KEY)
        }
        if (!TextUtils.isEmpty(rfidList)) {
            map["rfidList"] = rfidList
        }
        if (!TextUtils.isEmpty(icon)) {
            map["icon"] = icon
        }
        if (!TextUtils.isEmpty(type)) {
            map["type"] = type
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).modifyDeviceInfo(mac, map)
        call.enqueue(
            ModifyDeviceInfoCallback(
                this,
                listener,
                context
            ).isShow(true, true)
        )
    }

    /**
     * 获取锁级别配置列表
     */
    fun getGearConfig(imei: String, listener: OnResultListener<java.util.ArrayList<GearSettingBean>>) {
        // The imei is the only argument; results arrive as a list of GearSettingBean.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getGearConfig(imei)
        call.enqueue(GearConfigCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 添加/修改设置
     * @param id 自定义id，有值为修改，无值为添加
     * @param name 自定义名称  gearName
     * @param gearSetStr 详细设置信息
     */
    fun updateGearConfig(
        imei: String,
        name: String,
        gearSetStr: String?,
        id: String?,
        listener: OnResultListener<Int>
    ) {
        val map = java.util.HashMap<String, String>()
        // imei and gearName are always set, even when empty; only gearSetStr and id are optional,
        // and those are tested for null, not for emptiness.
        map["imei"] = imei
        map["gearName"] = name
        if (gearSetStr != null) {
            map["gearSetStr"] = gearSetStr
        }
        // Because this is a null check, an empty id "" is still sent as "id"; only a null id
        // leaves the field out, which the doc comment describes as adding rather than modifying.
        if (id != null) {
            map["id"] = id
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).updateGearConfig(map)
        call.enqueue(
            UpdateGearConfigCallback(
                this,
                listener,
                context
            ).isShow(true, true)
        )
    }

    fun deleteGearConfig(id: String, listener: OnResultListener<Int>) {
        // The id is passed to delGearConfig unchanged.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).delGearConfig(id)
        call.enqueue(DeleteGearConfigCallback(this, listener, context).isShow(true, true))
    }

    /**
     * 上传骑行信息
     *
     * @param startDate         开始时间
     * @param endDate           结束时间
     * @param startLat          开始纬度
     * @param startLng          开始经度
     * @param endLat            结束纬度
     * @param endLng            结束经度
     * @param kilometre         骑行距离
     * @param jsonData          骑行数据信息
     */
    fun uploadRideInfo(
        mac: String,
        imei: String,
        startDate: String,
        endDate: String,
        startLat: String,
        startLng: String,
        endLat: String,
        endLng: String,
        kilometre: String,
        jsonData: String,
        startAddress: String,
        endAddress: String,
        maximumSpeed: String,
        averageSpeed: String,
        endTotalMileage: String,
        endTotalCalorie: String,
        logFile: String,
        listener: OnResultListener<EndRideBean>
    ) {
        val map = java.util.HashMap<String, String>()
        // The record id is read under imei + "recordId" with no separator, so imei "86001" gives
        // the key "86001recordId". reportTargetData reads the same key, so both requests refer to
        // the same stored record.
        val id = SpUtils.getStringNotSp(imei + "recordId")
        // TextUtils.isEmpty is true for null as well as "", so the !! on the next line only runs
        // on a non-empty value and "id" is omitted when nothing is stored.
        if (!TextUtils.isEmpty(id)) {
            map["id"] = id!!
        }
        // From here on, every ride field is sent unconditionally, so empty strings reach the
        // server as empty values.
        map["imei"] = imei
        map["startDate"] = startDate
        map["endDate"] = endDate
        map["startLat"] = startLat
        map["startLng"] = startLng
        map["endLat"] = endLat
        map["endLng"] = endLng
        map["kilometre"] = kilometre
        map["jsonData"] = jsonData
        map["startAddress"] = startAddress
        map["endAddress"] = endAddress
        // The arguments maximumSpeed and averageSpeed are sent under the shorter keys "maxSpeed"
        // and "avgSpeed".
        map["maxSpeed"] = maximumSpeed
        map["avgSpeed"] = averageSpeed
        map["endTotalMileage"] = endTotalMileage
        map["endTotalCalorie"] = endTotalCalorie

        // The targets come from "<imei>_ride_target_mileage" and "<imei>_ride_target_time". A
        // missing or empty target is not sent.
        val kmKey = String.format("%s_ride_target_mileage", imei)
        val km = SpUtils.getStringNotSp(kmKey)
        if (km != null && km.isNotEmpty()) {
            map["kilometreTarget"] = km
        }
        val timeKey = String.format("%s_ride_target_time", imei)
        val time = SpUtils.getStringNotSp(timeKey)
        if (time != null && time.isNotEmpty()) {
            map["durationTarget"] = time
        }

        // logFile is optional; an empty string leaves "logFile" out of the request.
        if(logFile.isNotEmpty()){
            map["logFile"] = logFile
        }

        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).endRide(map)
        // EndRideCallback is the only callback in this class that also receives the mac and imei
        // alongside the listener and context.
        call.enqueue(EndRideCallback(this, mac, imei, listener, context).isShow(true, true))
    }

    fun deleteAssociateDevice(
        idsList: String,
        listener: OnResultListener<Int>
    ) {
        // idsList is passed unchanged as the only argument, so it must already be in the form the
        // server accepts.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).deleteAssociateDevice(idsList)
        call.enqueue(
            DeleteAssociateDeviceCallback(
                this,
                listener,
                context
            ).isShow(true, true)
        )
    }

    /**
     * 记录蓝牙开锁状态
     */
    fun uploadBleUnlock(number: String, mac: String, listener: OnResultListener<Int>) {
        val map = java.util.HashMap<String, String>()
        // The unlock timestamp is keyed by mac, not imei, for example mac "AA:BB" gives
        // "AA:BB_ride_unlock_timestamp".
        val timeKey = String.format("%s_ride_unlock_timestamp", mac)
        var time: Long = SpUtils.getLongNotSp(timeKey)
        // A stored value of 0 is treated as "no recorded unlock", and the current time is used
        // instead.
        if(time == 0L){
            time = System.currentTimeMillis()
        }

        // The time is converted from milliseconds to whole seconds by integer division, so
        // 1,234,567 ms is sent as "1234"; the form map stays empty.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).uploadBleUnlock((time/1000).toString(), number, map)
        call.enqueue(UploadBleUnlockCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 记录蓝牙关锁状态
     */
    fun uploadBleLock(
        number: String,
        gLat: String,
        gLng: String,
        listener: OnResultListener<Int>
    ) {
        val map = java.util.HashMap<String, String>()
        // Coordinates are optional and are sent only when non-empty; the time argument is always
        // the current moment in whole seconds.
        if (!TextUtils.isEmpty(gLat)) {
            map["gLat"] = gLat
        }
        if (!TextUtils.isEmpty(gLng)) {
            map["gLng"] = gLng
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).uploadBleLock((System.currentTimeMillis()/1000).toString(), number, map)
        call.enqueue(UploadBleLockCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 上传蓝牙开关锁的记录--适用于没连接网络或者没登录 补传到账号 (主要是iot接口返回)
     * @param date 时间戳
     * @param status 1 开锁  2 关锁
     */
    fun uploadBleUnlockAndLock(
        id: String,
        status: String,
        date: String,
        listener: OnResultListener<Int>
    ) {
        val map = java.util.HashMap<String, String>()
        // id and status are path arguments and always sent; date is optional and is left out when
        // empty.
        if (!TextUtils.isEmpty(date)) {
            map["date"] = date
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).uploadBleUnlockAndLock(id, status, map)
        call.enqueue(UploadBleUnlockAndLockCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 追踪开关
     * @param type 追踪类型 1 开追踪  0 关追踪
     * @param number   设备number
     */
    fun trackingSwitch(
        imei: String,
        type: String,
        number: String,
        listener: OnResultListener<Int>
    ) {
        val map = java.util.HashMap<String, String>()
        // number is optional; imei and type are always passed as arguments.
        if (!TextUtils.isEmpty(number)) {
            map["number"] = number
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).trackingSwitch(imei, type, map)
        call.enqueue(TrackingSwitchCallback(this, listener, context).isShow(false, true))
    }

    fun getBindableDeviceList(
        macList: String,
        listener: OnResultListener<ArrayList<DeviceBean>>
    ) {
        val map = java.util.HashMap<String, String>()
        // An empty macList gives an empty map, so the request then carries no filter.
        if (!TextUtils.isEmpty(macList)) {
            map["macList"] = macList
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getBindableDeviceList(map)
        call.enqueue(
            BindableDeviceListCallback(
                this,
                listener,
                context
            ).isShow(false, true)
        )
    }

    /**
     * 修改蓝牙开锁密码
     * @param password 密码，AES 加密后上传
     */
    fun modifyBlePsw(
        lockId: String,
        password: String,
        listener: OnResultListener<Int>
    ) {
        val map = java.util.HashMap<String, String>()
        // The password is always encrypted, even when it is empty, unlike modifyDeviceInfo which
        // skips an empty password.
        map["password"] = AESUtil.aesEncrypt(password,AESUtil.PHONE_KEY)
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).modifyBlePsw(lockId, map)
        call.enqueue(ModifyBlePswCallback(this, listener, context).isShow(true, true))
    }

    /**
     * 上传骑行目标信息
     */
    fun saveTargetData(
        imei: String,
        startDate: String,
        startLat: String,
        startLng: String,
        kilometreTarget: String,
        durationTarget: String,
        listener: OnResultListener<String>
    ) {
        val map = java.util.HashMap<String, String>()
        // Every field is optional and omitted when empty, so the server receives only the target
        // values the caller actually has.
        if (!TextUtils.isEmpty(imei)) {
            map["imei"] = imei
        }
        if (!TextUtils.isEmpty(startDate)) {
            map["startDate"] = startDate
        }
        if (!TextUtils.isEmpty(startLat)) {
            map["startLat"] = startLat
        }
        if (!TextUtils.isEmpty(startLng)) {
            map["startLng"] = startLng
        }
        if (!TextUtils.isEmpty(kilometreTarget)) {
            map["kilometreTarget"] = kilometreTarget
        }
        if (!TextUtils.isEmpty(durationTarget)) {
            map["durationTarget"] = durationTarget
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).saveTargetData(map)
        call.enqueue(
            SaveTargetDataCallback(
                this,
                listener,
                context
            ).isShow(true, true)
        )
    }

    /**
     * 更新骑行目标数据信息
     */
    fun reportTargetData(
        imei: String,
        kilometre: String,
        duration: String,
        kilometreTarget: String,
        durationTarget: String,
        listener: OnResultListener<String>
    ) {
        val map = java.util.HashMap<String, String>()
        if (!TextUtils.isEmpty(imei)) {
            map["imei"] = imei
        }
        // Reads the same imei + "recordId" key as uploadRideInfo; when nothing is stored, no "id"
        // is sent.
        val id = SpUtils.getStringNotSp(imei + "recordId")
        if (!TextUtils.isEmpty(id)) {
            map["id"] = id!!
        }
        if (!TextUtils.isEmpty(kilometre)) {
            map["kilometre"] = kilometre
        }
        if (!TextUtils.isEmpty(duration)) {
            map["duration"] = duration
        }
        if (!TextUtils.isEmpty(kilometreTarget)) {
            map["kilometreTarget"] = kilometreTarget
        }
        if (!TextUtils.isEmpty(durationTarget)) {
            map["durationTarget"] = durationTarget
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).reportTargetData(map)
        call.enqueue(
            ReportTargetDataCallback(
                this,
                listener,
                context
            ).isShow(false, true)
        )
    }

    /**
     * 修改骑行状态
     * @param status 骑行状态：1-骑行中，2-骑行暂停，3-骑行停止
     */
    fun updateRideStatus(imei: String, status: Int, listener: OnResultListener<Boolean>) {
        val map = java.util.HashMap<String, String>()
        if (!TextUtils.isEmpty(imei)) {
            map["imei"] = imei
        }
        // status is always sent, converted from Int, so 2 becomes "2"; only imei is optional.
        map["status"] = status.toString()
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).updateRideStatus(map)
        call.enqueue(
            UpdateRideStatusCallback(
                this,
                listener,
                context
            ).isShow(true, true)
        )
    }

    fun getNewestFirmware(
        isNewMeter: Boolean,
        productType: String,
        firmwareVersionList: ArrayList<DeviceFirmwareVersionBean>,
        listener: OnResultListener<ArrayList<DeviceFirmwareVersionBean>>
    ) {
        // Builds a comma-separated list of "<codeAddress>-0" entries, and also stores each
        // computed codeAddress back into the caller's bean, which the callback later receives.
        var codeString = ""
        for (version in firmwareVersionList) {
            if (isNewMeter) {
                // For the new meter format the code address is just the uppercased string form of
                // version.address, with no padding.
                version.codeAddress = version.address.toString().uppercase(Locale.getDefault())
            } else {
                var tableHex: String = HexString.valueOf(version.table, false)
                // Single-character hex strings are left-padded with "0" so each part is two
                // characters, for example table "A" becomes "0A".
                if (tableHex.length == 1) {
                    tableHex = "0$tableHex"
                }
                var addressHex: String = HexString.valueOf(version.address, false)
                if (addressHex.length == 1) {
                    addressHex = "0$addressHex"
                }
                // With table "0A" and address "03" the code address is "0A03", then uppercased
                // with the default locale.
                val codeAddress = "$tableHex$addressHex"
                version.codeAddress = codeAddress.uppercase(Locale.getDefault())
            }
            // Each entry adds "-0," so two entries give "0A03-0,0B01-0," before trimming.
            codeString += version.codeAddress.toString() + "-0,"
        }
        // The trailing comma is cut off, so the example becomes "0A03-0,0B01-0".
        codeString = codeString.substring(0, codeString.length - 1)

        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getNewestFirmware(codeString, productType)
        // The same list, now carrying codeAddress on every bean, is handed to the callback
        // together with the listener.
        call.enqueue(NewestFirmwareCallback(this, firmwareVersionList, listener, context).isShow(false, true))
    }

    fun getNewestFirmware2(
        imei: String,
        isNewMeter: Boolean,
        productType: String,
        firmwareVersionList: ArrayList<DeviceFirmwareVersionBean>,
        infoList: ArrayList<VersionInfoBean>,
        listener: OnResultListener<ArrayList<DeviceFirmwareVersionBean>>
    ) {
        // imei is always sent; the five builders each collect one group of version data and are
        // sent only if something was appended to them.
        val map = java.util.HashMap<String, String>()
        map["imei"] = imei
        val iotRequest = StringBuilder()
        val controlRequest = StringBuilder()
        val batteryRequest = StringBuilder()
        val meterRequest = StringBuilder()
        val sensingRequest = StringBuilder()
        for (version in infoList) {
            if (isNewMeter) {
                // isNewMeter chooses which set of table codes is matched; an entry whose table
                // matches none of the listed codes adds nothing to any builder.
                when (version.table) {
                    255 -> { //仪表
                        // Each match appends "sn,hw,sw" with null parts as empty strings, so snNum
                        // "S1", hardwareVersion "H1" and a null softwareVersion give "S1,H1,".
                        meterRequest.append(version.snNum?:"").append(',').append(version.hardwareVersion?:"").append(',').append(version.softwareVersion?:"")
                    }
                    256 -> {//电池
                        batteryRequest.append(version.snNum?:"").append(',').append(version.hardwareVersion?:"").append(',').append(version.softwareVersion?:"")
                    }
                    257 -> {//控制器
                        controlRequest.append(version.snNum?:"").append(',').append(version.hardwareVersion?:"").append(',').append(version.softwareVersion?:"")
                    }
                    258 -> {//传感器
                        sensingRequest.append(version.snNum?:"").append(',').append(version.hardwareVersion?:"").append(',').append(version.softwareVersion?:"")
                    }
                }
            } else {
                // In the older format the codes are matched against a separate set of values, and
                // only this branch can fill the "iot" builder.
                when (version.table) {
                    0x10 -> {
                        iotRequest.append(version.snNum?:"").append(',').append(version.hardwareVersion?:"").append(',').append(version.softwareVersion?:"")
                    }
                    0xA7 ->{
                        sensingRequest.append(version.snNum?:"").append(',').append(version.hardwareVersion?:"").append(',').append(version.softwareVersion?:"")
                    }
                    0xA3 -> {
                        controlRequest.append(version.snNum?:"").append(',').append(version.hardwareVersion?:"").append(',').append(version.softwareVersion?:"")
                    }
                    0xA4 -> {
                        batteryRequest.append(version.snNum?:"").append(',').append(version.hardwareVersion?:"").append(',').append(version.softwareVersion?:"")
                    }
                    0xA5 -> {
                        meterRequest.append(version.snNum?:"").append(',').append(version.hardwareVersion?:"").append(',').append(version.softwareVersion?:"")
                    }
                }
            }
        }
        // Builders that stayed empty are not sent, so the request may carry only "imei".
        if (!TextUtils.isEmpty(iotRequest.toString())) {
            map["iot"] = iotRequest.toString()
        }
        if (!TextUtils.isEmpty(controlRequest.toString())) {
            map["control"] = controlRequest.toString()
        }
        if (!TextUtils.isEmpty(batteryRequest.toString())) {
            map["battery"] = batteryRequest.toString()
        }
        if (!TextUtils.isEmpty(meterRequest.toString())) {
            map["meter"] = meterRequest.toString()
        }
        if (!TextUtils.isEmpty(sensingRequest.toString())) {
            map["sensing"] = sensingRequest.toString()
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getNewestFirmware2(map)
        // The callback receives both lists and isNewMeter, which it needs to relate the server's
        // reply to the caller's beans.
        call.enqueue(NewestFirmware2Callback(this, firmwareVersionList,infoList,isNewMeter, listener, context).isShow(false, true))
    }

    internal fun handlerFirmwareVersionData(
        softwareVersion: String, version: DeviceFirmwareVersionBean, bean: BfFirmwareBean?
    ) {
        // The elvis operator binds tighter than !=, so softwareVersion is compared with
        // bean.version, or with "" when bean or its version is null. When they are equal, the bean
        // is left untouched.
        if (softwareVersion != bean?.version?:"") {
            // When bean is null and softwareVersion is non-empty, every new-version field is reset
            // to its default of "" or 0.
            version.newVersionName = bean?.version?:""
            version.newVersionCode = bean?.type?:0
            version.newVersionFileUrlOss = bean?.downloadUrl?:""
            // Both URL fields receive the same downloadUrl value.
            version.newVersionFileUrlAws = bean?.downloadUrl?:""
            version.newVersionContent = bean?.remark?:""
            version.newVersionDate = bean?.publishDate?:""
            // Integer division by 1000 drops the remainder, so a fileSize of 2,500,999 gives
            // packNum 2500, and a missing size gives 0.
            version.packNum = (bean?.fileSize?:0L) / 1000L
        }
    }

    @Suppress("SameParameterValue")
    private fun formatSize(targetSize: Long): String {
        // Formatter.formatFileSize turns a byte count into a localised size string with units,
        // using this repository's context.
        return Formatter.formatFileSize(context, targetSize)
    }

    /**
     * 获取系统消息列表
     */
    fun getNews(
        imei: String,
        pageNo: Int,
        listener: OnResultListener<java.util.ArrayList<NewsBean>>
    ) {
        val map = java.util.HashMap<String, String>()
        // The page size is fixed at "10" and sent next to imei; pageNo is a separate Api argument.
        map["imei"] = imei
        map["pageSize"] = "10"
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getNews(pageNo, map)
        call.enqueue(NewsCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 删除消息列表
     */
    fun deleteNews(ids: String, listener: OnResultListener<Int>) {
        // ids is passed unchanged as the only argument.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).deleteNews(ids)
        call.enqueue(DeleteNewsCallback(this, listener, context).isShow(true, true))
    }

    fun getRemindList(id: String, listener: OnResultListener<java.util.ArrayList<RemindBean>>) {
        // The id is the only argument; results arrive as a list of RemindBean.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getRemindList(id)
        call.enqueue(RemindListCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 删除提醒
     */
    fun deleteRemind(lockId: String, type: String, listener: OnResultListener<Int>) {
        // Calls deleteRemind2 with lockId and type as direct arguments, without a form map.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).deleteRemind2(lockId, type)
        call.enqueue(DeleteRemindCallback(this, listener, context).isShow(true, true))
    }

    /**
     * 添加提醒
     * @param type 提醒类型
     * @param lockId 设备id
     */
    fun addRemind(
        type: String,
        lockId: String,
        power: String,
        mileage: String,
        gear: String,
        distance: String,
        remainingTime: String,
        cyclingDistance: String,
        cyclingTime: String,
        listener: OnResultListener<Int>
    ) {
        val map = java.util.HashMap<String, String>()
        // type and lockId are always sent; every other reminder field is optional.
        map["type"] = type
        map["lockId"] = lockId
        if (!TextUtils.isEmpty(power)) {
            map["power"] = power
        }
        if (!TextUtils.isEmpty(mileage)) {
            // A mileage of "--" is sent as "0", while any other non-empty value is sent unchanged.
            map["mileage"] = if (mileage == "--") "0" else mileage
        }
        if (!TextUtils.isEmpty(gear)) {
            map["gear"] = gear
        }
        if (!TextUtils.isEmpty(distance)) {
            map["distance"] = distance
        }
        if (!TextUtils.isEmpty(remainingTime)) {
            map["remainingTime"] = remainingTime
        }
        if (!TextUtils.isEmpty(cyclingDistance)) {
            map["cyclingDistance"] = cyclingDistance
        }
        if (!TextUtils.isEmpty(cyclingTime)) {
            map["cyclingTime"] = cyclingTime
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).addRemind(map)
        call.enqueue(AddRemindCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 获取排行榜
     */
    fun getRankingList(
        pageNo: String,
        type: String,
        listener: OnResultListener<java.util.ArrayList<RankingListBean>>
    ) {
        // pageNo is a String here, whereas getRidingHistory and getNews take an Int.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getRankingList(pageNo, type)
        call.enqueue(RankingListCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 用户轨迹
     * @param imei 设备的IMEI
     * @param timeType 时间类型：1-日，2-月
     * @param date    时间 日月
     */
    fun userTrajectory(
        imei: String,
        timeType: String,
        date: String,
        listener: OnResultListener<TrajectoryBean>
    ) {
        // All three values are passed as direct arguments; none are checked or left out when
        // empty.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).userTrajectory(imei, timeType, date)
        call.enqueue(UserTrajectoryCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 用户车辆排行
     */
    fun userRanking(listener: OnResultListener<UserRankingBean>) {
        // The request takes no arguments; any user scope comes from outside this method.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).userRanking()
        call.enqueue(UserRankingCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 追踪开关
     * @param tracking 是否开启:1是 0否
     */
    fun trackSwitch(lockId: String, tracking: String, listener: OnResultListener<Int>) {
        // Unlike trackingSwitch, this sends lockId and tracking as direct arguments, with no form
        // map.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).trackSwitch(lockId, tracking)
        call.enqueue(TrackSwitchCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 被盗报警开关
     * @param imei 设备的IMEI
     * @param type 类型：1开启：0关闭
     */
    fun reminderSwitch(imei: String, type: String, listener: OnResultListener<Int>) {
        val map = java.util.HashMap<String, String>()
        // type is the only form field, with imei as the path argument.
        map["type"] = type
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).reminderSwitch(imei, map)
        call.enqueue(
            ReminderSwitchCallback(
                this,
                listener,
                context
            ).isShow(false, true)
        )
    }

    /**
     * 网络防盗开关
     * @param imei    设备的IMEI
     * @param type    类型：1开启：0关闭
     */
    fun networkAntiTheftSwitch(imei: String, type: String, listener: OnResultListener<Int>) {
        val map = java.util.HashMap<String, String>()
        // Same request shape as reminderSwitch, sent to the networkAntiTheftSwitch endpoint.
        map["type"] = type
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).networkAntiTheftSwitch(imei, map)
        call.enqueue(
            NetworkAntiTheftSwitchCallback(
                this,
                listener,
                context
            ).isShow(false, true)
        )
    }

    /**
     * 获取骑行更多数据
     */
    fun getLastRideData(imei: String, listener: OnResultListener<LastRideDataBean>) {
        // The imei is the only argument; the listener type matches startRide's.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getLastRideData(imei)
        call.enqueue(LastRideDataCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 开始骑行
     *
     * @param imei              设备IMEI
     * @param startLat          开始纬度
     * @param startLng          开始经度
     * @param startTotalMileage 开始车辆总里程
     * @param startTotalCalorie 开始车辆总卡路里
     */
    fun startRide(
        imei: String,
        startLat: String,
        startLng: String,
        startTotalMileage: String,
        startTotalCalorie: String,
        listener: OnResultListener<LastRideDataBean>
    ) {
        val map = java.util.HashMap<String, String>()
        // Every start field is optional and omitted when empty; the reply is delivered as a
        // LastRideDataBean.
        if (!TextUtils.isEmpty(imei)) {
            map["imei"] = imei
        }
        if (!TextUtils.isEmpty(startLat)) {
            map["startLat"] = startLat
        }
        if (!TextUtils.isEmpty(startLng)) {
            map["startLng"] = startLng
        }
        if (!TextUtils.isEmpty(startTotalMileage)) {
            map["startTotalMileage"] = startTotalMileage
        }
        if (!TextUtils.isEmpty(startTotalCalorie)) {
            map["startTotalCalorie"] = startTotalCalorie
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).startRide(map)
        call.enqueue(
            StartRideCallback(
                this,
                listener,
                context
            ).isShow(true, true)
        )
    }

    fun getFunctionMenu(
        packageName: String,
        parentId: String,
        listener: OnResultListener<java.util.ArrayList<FunctionMenuBean>>
    ) {
        val map = java.util.HashMap<String, String>()
        // packageName and parentId are both optional, so empty arguments send an empty map.
        if (!TextUtils.isEmpty(packageName)) {
            map["packageName"] = packageName
        }
        if (!TextUtils.isEmpty(parentId)) {
            map["parentId"] = parentId
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getFunctionMenu(map)
        call.enqueue(
            FunctionMenuCallback(
                this,
                listener,
                context
            ).isShow(false, true)
        )
    }

    fun synchronousData(
        map: java.util.HashMap<String, String>,
        listener: OnResultListener<String>
    ) {
        // The caller's map is passed through unmodified, so the caller is responsible for every
        // key it contains.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).synchronousData(map)
        call.enqueue(SynchronousDataCallback(this, listener, context).isShow(false, true))
    }

    fun getSynchronousData(imei: String, listener: OnResultListener<SynchronousDataBean>) {
        val map = java.util.HashMap<String, String>()
        // imei is the only field sent when reading synchronised data back.
        map["imei"] = imei
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getSynchronousData(map)
        call.enqueue(
            GetSynchronousDataCallback(
                this,
                listener,
                context
            ).isShow(false, true)
        )
    }

    fun getElectricityStatistics(
        imei: String,
        listener: OnResultListener<java.util.ArrayList<BatteryBean>>
    ) {
        // The imei is the only argument; results arrive as a list of BatteryBean.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getElectricityStatistics(imei)
        call.enqueue(
            ElectricityStatisticsCallback(
                this,
                listener,
                context
            ).isShow(false, true)
        )
    }

    fun getRideData(
        imei: String,
        packageName: String,
        parentId: String,
        listener: OnResultListener<RideDataBean>
    ) {
        val map = java.util.HashMap<String, String>()
        // imei is a path argument and always sent; packageName and parentId are optional form
        // fields.
        if (!TextUtils.isEmpty(packageName)) {
            map["packageName"] = packageName
        }
        if (!TextUtils.isEmpty(parentId)) {
            map["parentId"] = parentId
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getRideData(imei, map)
        call.enqueue(RideDataCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 响铃
     */
    fun alarmBell(imei: String, type: String, listener: OnResultListener<Int>) {
        val map = java.util.HashMap<String, String>()
        // type is the only form field and is not checked here.
        map["type"] = type
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).alarmBell(imei, map)
        call.enqueue(AlarmBellCallback(this, listener, context).isShow(true, true))
    }

    fun deleteRideRecord(imei: String, listener: OnResultListener<Int>) {
        // Keyed by imei rather than by a record id, unlike deleteRidingHistory.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).deleteRideRecord(imei)
        call.enqueue(DeleteRideRecordCallback(this, listener, context).isShow(true, true))

    }

    /**
     * 上传错误日志
     */
    fun reportErrorCode(
        imei: String,
        errorString: String,
        lat: String,
        lng: String,
        listener: OnResultListener<Int>
    ) {
        val map = java.util.HashMap<String, String>()
        // Every field is optional and left out when empty, so an empty errorString still sends the
        // request, just without that field.
        if (!TextUtils.isEmpty(imei)) {
            map["imei"] = imei
        }
        if (!TextUtils.isEmpty(errorString)) {
            map["errorString"] = errorString
        }
        if (!TextUtils.isEmpty(lat)) {
            map["lat"] = lat
        }
        if (!TextUtils.isEmpty(lng)) {
            map["lng"] = lng
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).reportErrorCode(map)
        call.enqueue(
            ReportErrorCodeCallback(
                this,
                listener,
                context
            ).isShow(false, true)
        )
    }

    /**
     * 获取后台配置项key值
     *
     * @param type 0-韩文 1-其他
     */
    fun getConfigKey(type: String, listener: OnResultListener<ConfigKeyBean>) {
        // type is passed as the only argument; the doc comment lists "0" and "1" as its values.
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).getConfigKey(type)
        call.enqueue(ConfigKeyCallback(this, listener, context).isShow(false, true))
    }

    /**
     * 上传ota日志文件
     */
    fun uploadFirmwareLog(
        imei: String,
        lockTypeId: String,
        logFile: String,
        remark: String,
        result: String,
        type: String,
        versionCode: String,
        listener: OnResultListener<Int>
    ) {
        val map = java.util.HashMap<String, String>()
        // Every log field is optional and omitted when empty, so the request may carry any subset
        // of the seven fields.
        if (!TextUtils.isEmpty(imei)) {
            map["imei"] = imei
        }
        if (!TextUtils.isEmpty(lockTypeId)) {
            map["lockTypeId"] = lockTypeId
        }
        if (!TextUtils.isEmpty(logFile)) {
            map["logFile"] = logFile
        }
        if (!TextUtils.isEmpty(remark)) {
            map["remark"] = remark
        }
        if (!TextUtils.isEmpty(result)) {
            map["result"] = result
        }
        if (!TextUtils.isEmpty(type)) {
            map["type"] = type
        }
        if (!TextUtils.isEmpty(versionCode)) {
            map["versionCode"] = versionCode
        }
        val call = RetrofitHttp.getRetrofit(0).create(
            Api::class.java
        ).uploadFirmwareLog(map)
        call.enqueue(
            UploadFirmwareLogCallback(
                this,
                listener,
                context
            ).isShow(true, true)
        )
    }

    companion object {
        private const val TAG = "DeviceRepository"
    }


}
