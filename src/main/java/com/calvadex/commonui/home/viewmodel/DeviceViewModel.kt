/*
 * Wraps the DeviceRepository calls for devices, rides, sharing, firmware, reminders, rankings and
 * news as LiveData results that screens observe. Most public methods pass their arguments to one
 * repository call and store the outcome in a LiveData field of their own. A few also hand the
 * outcome to a caller-supplied listener first, and getInfoByMac and getInfoByNumber write to the
 * same field. Nearby-device discovery is split in two: the location-permission outcome goes to a
 * separate callback class along with this ViewModel, and getBindableDeviceList merges the server's
 * bindable list into the scan results on the shared nearby-device LiveData. handlerDevice filters
 * device lists and tags them with a permission type on a worker thread, and the ride upload
 * resolves addresses before it sends and also broadcasts its outcome on the event bus.
 */
package com.calvadex.commonui.home.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Context

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.calvadex.commonui.data.DeviceRepository
import com.calvadex.commonui.network.bean.BatteryBean
import com.calvadex.commonui.network.bean.BindResult
import com.calvadex.commonui.network.bean.ConfigKeyBean
import com.calvadex.commonui.network.bean.DeviceFirmwareVersionBean
import com.calvadex.commonui.network.bean.GearSettingBean
import com.calvadex.commonui.network.bean.NearbyDeviceBean
import com.calvadex.commonui.network.bean.NewsBean
import com.calvadex.commonui.network.bean.RemindBean
import com.calvadex.commonui.network.bean.RideStatisticsBean
import com.calvadex.commonui.network.bean.RideTotalDataBean
import com.calvadex.commonui.network.bean.ScanBean
import com.calvadex.commonui.network.bean.TrajectoryBean
import com.calvadex.commonui.network.bean.UserRankingBean
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.OnResultListener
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
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.utils.RideLocationUtils
import com.calvadex.map.utils.StartAndEndAddressListener
import com.permissionx.guolindev.PermissionX

import java.util.ArrayList
import java.util.HashMap

/**
 * Every operation follows one pattern. A repository call's listener sets a private MutableLiveData
 * to MyResult(success = ...) on success or MyResult(error = ...) on failure, and the Throwable is
 * dropped. The listeners set value directly, so the repository must call them on the main thread.
 * Each public property is the same instance as its private field and is typed as MutableLiveData.
 */
class DeviceViewModel(
    private val repository: DeviceRepository
) : ViewModel() {
    /**
     * Holds the last outcome of getRideTotalData. LiveData keeps its latest value, so an observer
     * that subscribes later gets the previous result at once, even an error from an earlier call.
     */
    private val _getRideTotalDataResult = MutableLiveData<MyResult<RideTotalDataBean>>()
    val getRideTotalDataResult: MutableLiveData<MyResult<RideTotalDataBean>> =
        _getRideTotalDataResult

    /**
     * 获取用户骑行总数据
     *
     * @param imei 车锁imei
     */
    fun getRideTotalData(imei: String) {
        // The imei goes to the repository unchanged. Nothing here checks it, so an empty imei
        // reaches the request as it is.
        repository.getRideTotalData(imei, object : OnResultListener<RideTotalDataBean> {
            override fun onSuccess(result: RideTotalDataBean) {
                _getRideTotalDataResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                // Only the numeric error id survives. Observers tell success from failure by
                // whether MyResult was built with success or with error.
                _getRideTotalDataResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds one page at a time. Each successful call replaces the value, so a screen that shows
     * several pages has to append them itself.
     */
    private val _ridingHistoryResult = MutableLiveData<MyResult<ArrayList<RidingHistoryBean>>>()
    val ridingHistoryResult: MutableLiveData<MyResult<ArrayList<RidingHistoryBean>>> =
        _ridingHistoryResult

    /**
     * 获取骑行历史
     *
     * @param imei 车锁imei
     */
    fun getRidingHistory(imei: String, pageNo: Int) {
        // pageNo is forwarded without any adjustment. This method does not decide whether the
        // first page is 0 or 1.
        repository.getRidingHistory(
            imei,
            pageNo,
            object : OnResultListener<ArrayList<RidingHistoryBean>> {
                override fun onSuccess(result: ArrayList<RidingHistoryBean>) {
                    _ridingHistoryResult.value = MyResult(success = result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _ridingHistoryResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * Holds the Int returned for the last history deletion, stored exactly as the repository
     * delivers it.
     */
    private val _deleteRidingHistoryResult = MutableLiveData<MyResult<Int>>()
    val deleteRidingHistoryResult: MutableLiveData<MyResult<Int>> =
        _deleteRidingHistoryResult

    /**
     * 删除骑行历史
     *
     * @param ids 骑行历史ids
     */
    fun deleteRidingHistory(ids: String) {
        // ids is a single string, so several records must arrive already combined into it. No
        // separator is applied or checked here.
        repository.deleteRidingHistory(ids, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteRidingHistoryResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _deleteRidingHistoryResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds one statistics bean per call. A new request replaces the old value even if the type or
     * period differs, so observers cannot tell which query a value answers.
     */
    private val _getRideStatisticsDataResult = MutableLiveData<MyResult<RideStatisticsBean>>()
    val getRideStatisticsDataResult: MutableLiveData<MyResult<RideStatisticsBean>> =
        _getRideStatisticsDataResult

    /**
     * 获取骑行统计
     */
    fun getRideStatisticsData(imei: String, type: String, timeType: String, date: String) {
        // type, timeType and date are passed as plain strings in this order, with no format check.
        // Swapping two of them would still compile.
        repository.getRideStatisticsData(
            imei,
            type,
            timeType,
            date,
            object : OnResultListener<RideStatisticsBean> {
                override fun onSuccess(result: RideStatisticsBean) {
                    _getRideStatisticsDataResult.value = MyResult(success = result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _getRideStatisticsDataResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * Declared internal, unlike most backing fields, so other code in the module, such as
     * NearbyDeviceListPermissionCallback, can write to it. getBindableDeviceList also writes here,
     * so every stage of discovery reports through this one LiveData.
     */
    internal val _getNearbyDeviceList = MutableLiveData<MyResult<NearbyDeviceBean>>()
    val getNearbyDeviceList: MutableLiveData<MyResult<NearbyDeviceBean>> =
        _getNearbyDeviceList

    /**
     * Nothing is done here except requesting fine and coarse location through PermissionX. What
     * happens after a grant or a denial is left to NearbyDeviceListPermissionCallback, which receives the
     * mac list and this ViewModel.
     */
    fun getNearbyDeviceList(activity: FragmentActivity, macList: ArrayList<String>) {
        // PermissionX attaches its request to the given FragmentActivity. A new callback object is
        // built for each call and carries macList, so later steps see the list passed here.
        PermissionX.init(activity)
            .permissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            .request(NearbyDeviceListPermissionCallback(macList = macList, viewModel = this))
    }

    /**
     * getInfoByMac and getInfoByNumber both write here, so an observer cannot tell which lookup
     * produced a value. If both are running, the response that arrives last wins.
     */
    private val _getInfoResult = MutableLiveData<MyResult<DeviceBean>>()
    val getInfoResult: MutableLiveData<MyResult<DeviceBean>> =
        _getInfoResult

    /**
     * 通过mac获取设备信息
     *
     * @param isShow 加载圈是否显示
     * @param mac   车锁号
     */
    fun getInfoByMac(
        isShow: Boolean,
        mac: String,
        listener: OnResultListener<DeviceBean>? = null
    ) {
        // isShow is passed through to control the loading indicator. The optional listener is
        // called before the LiveData is set, so its code runs before any observer of getInfoResult
        // sees the value.
        repository.getInfoByMac(isShow, mac, object : OnResultListener<DeviceBean> {
            override fun onSuccess(result: DeviceBean) {
                listener?.onSuccess(result)
                _getInfoResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                // The listener receives the Throwable, which the LiveData drops. Pass a listener
                // when the exception itself is needed.
                listener?.onError(id, e)
                _getInfoResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * 通过编号获取设备信息
     *
     * @param isShow 加载圈是否显示
     * @param number   车锁编号
     */
    fun getInfoByNumber(
        isShow: Boolean,
        number: String,
        listener: OnResultListener<DeviceBean>? = null
    ) {
        // Works like getInfoByMac but looks the device up by its number instead of its mac. The
        // outcome lands in the same getInfoResult, with the listener again notified first.
        repository.getInfoByNumber(isShow, number, object : OnResultListener<DeviceBean> {
            override fun onSuccess(result: DeviceBean) {
                listener?.onSuccess(result)
                _getInfoResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                listener?.onError(id, e)
                _getInfoResult.value = MyResult(error = id)
            }

        })
    }


    /**
     * Holds the BindResult of the last bind attempt. It is stored without being inspected, so
     * observers must read its contents themselves.
     */
    private val _bindDeviceResult = MutableLiveData<MyResult<BindResult>>()
    val bindDeviceResult: MutableLiveData<MyResult<BindResult>> =
        _bindDeviceResult

    /**
     * 绑定车锁
     *
     * @param mac      车锁mac
     * @param name     车锁名称
     * @param password 车锁密码
     * @param bluName  采用的蓝牙
     */
    fun bindDevice(mac: String, name: String, password: String, bluName: String) {
        // mac, name, password and bluName go to the repository in this order as plain strings.
        // Nothing here validates the password or trims the name.
        repository.bindDevice(
            mac,
            name,
            password,
            bluName,
            object : OnResultListener<BindResult> {
                override fun onSuccess(result: BindResult) {
                    _bindDeviceResult.value = MyResult(success = result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _bindDeviceResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * Holds the share list of the last mac queried, replaced as a whole on each success.
     */
    private val _getShareListResult = MutableLiveData<MyResult<ArrayList<ShareDeviceBean>>>()
    val getShareListResult: MutableLiveData<MyResult<ArrayList<ShareDeviceBean>>> =
        _getShareListResult

    /**
     * 获取分享列表
     *
     * @param mac      车锁mac
     */
    fun getShareList(mac: String) {
        // A failure only sets the error. The last successful list is overwritten, so observers
        // lose it when an error arrives.
        repository.getShareList(mac, object : OnResultListener<ArrayList<ShareDeviceBean>> {
            override fun onSuccess(result: ArrayList<ShareDeviceBean>) {
                _getShareListResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getShareListResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the Int returned by the last shareDevice call.
     */
    private val _shareDeviceResult = MutableLiveData<MyResult<Int>>()
    val shareDeviceResult: MutableLiveData<MyResult<Int>> = _shareDeviceResult

    /**
     * 车锁分享
     *
     * @param lockId      车锁Id
     * @param account     分享方式 手机号/email
     * @param type        类型
     * @param startDate   开始日期
     * @param endDate     结束日期
     * @param role        角色
     * @param inviteUid   被邀请用户
     */
    fun shareDevice(
        lockId: String,
        account: String,
        type: String,
        startDate: String,
        endDate: String,
        role: String,
        inviteUid: String
    ) {
        // Seven strings are passed to the repository by position. Their order here must match the
        // repository's signature exactly: swapping startDate and endDate, or role and type, would
        // compile without complaint.
        repository.shareDevice(
            lockId,
            account,
            type,
            startDate,
            endDate,
            role,
            inviteUid,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _shareDeviceResult.value = MyResult(success = result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _shareDeviceResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * Holds the outcome of cancelling a share you created. deleteOtherShare reports to its own
     * field.
     */
    private val _deleteShareResult = MutableLiveData<MyResult<Int>>()
    val deleteShareResult: MutableLiveData<MyResult<Int>> = _deleteShareResult

    /**
     * 取消分享
     */
    fun deleteShare(shareId: String) {
        // Takes the id of the share record, not the lock id that deleteOtherShare uses.
        repository.deleteShare(shareId, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteShareResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _deleteShareResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of removing a lock that someone else shared with you.
     */
    private val _deleteOtherShareResult = MutableLiveData<MyResult<Int>>()
    val deleteOtherShareResult: MutableLiveData<MyResult<Int>> = _deleteOtherShareResult

    /**
     * 删除分享给我的车锁
     *
     * @param lockId      车锁id
     */
    fun deleteOtherShare(lockId: String) {
        // Takes the lock id, because the share being dropped is found from the lock and not from a
        // share record.
        repository.deleteOtherShare(lockId, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteOtherShareResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _deleteOtherShareResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Declared internal so NewDeviceListCallback, which receives this ViewModel, can write to it.
     * No method in this class sets it.
     */
    internal val _getNewDeviceListResult = MutableLiveData<MyResult<ArrayList<DeviceBean>>>()
    val getNewDeviceListResult: MutableLiveData<MyResult<ArrayList<DeviceBean>>> =
        _getNewDeviceListResult

    /**
     * A new NewDeviceListCallback is built for each call with the Activity and this ViewModel. How
     * it turns the repository's reply into a list is defined in that class, and handlerDevice is
     * available to it as an internal helper.
     */
    fun getNewDeviceList(context: Activity, isShow: Boolean) {
        repository.getNewDeviceList(
            isShow,
            NewDeviceListCallback(context = context, viewModel = this)
        )
    }

    /**
     * Builds the device list on a new thread and calls listener.onSuccess on that same worker
     * thread. The listener must therefore not call LiveData.setValue directly; it needs postValue
     * or a switch to the main thread. onError is never called from here. Owned devices come first,
     * then shared ones, and when both source lists are null or empty the listener receives an
     * empty list.
     */
    internal fun handlerDevice(totalBean: TotalDeviceBean, listener: OnResultListener<ArrayList<DeviceBean>>) {
        Thread(Runnable {
            val list = ArrayList<DeviceBean>()
            // An owned device is kept only when DeviceManager.isTargetDevice accepts its typeKey,
            // and a null typeKey is tested as an empty string. Kept beans are changed in place, so
            // the same objects inside totalBean get the permission type as well.
            if (totalBean.lockList != null && totalBean.lockList.isNotEmpty()) {
                for (bean in totalBean.lockList) {
                    if (DeviceManager.isTargetDevice(bean.typeKey ?: "")) {
                        bean.permissionType = getPermissionType(bean)
                        list.add(bean)
                    }
                }
            }

            // For a shared device, the list gets the lockVo bean itself, after fields from the
            // share record are written onto it.
            if (totalBean.lockShareList != null && totalBean.lockShareList.isNotEmpty()) {
                for (bean in totalBean.lockShareList) {
                    if (DeviceManager.isTargetDevice(bean.lockVo?.typeKey ?: "")) {
                        // The !! relies on lockVo being present once its typeKey has passed
                        // isTargetDevice.
                        val deviceBean = bean.lockVo!!
                        // The lock id from the share record replaces the device's own id, or an
                        // empty string if it is null, and the share's type overwrites the device
                        // type.
                        deviceBean.id = bean.lockId ?: ""
                        deviceBean.type = bean.type
                        // Any role other than "0", including null, gives "2". For example, role
                        // "1" gives "2" and role "0" gives "3". A shared device is never marked
                        // "1".
                        deviceBean.permissionType = if (bean.role != "0") "2" else "3" //2=子管理员  3=普通用户
                        list.add(deviceBean)
                    }
                }
            }
            // Called once per handlerDevice call with the combined list, which may be empty.
            listener.onSuccess(list)
        }).start()
    }

    /**
     * 获取权限类型 1-拥有者, 2-子管理员, 3-普通用户
     */
    private fun getPermissionType(bean: DeviceBean): String {
        // Ownership comes from comparing the device uid with the uid stored under "sp_uid". For
        // example, uid "42" with a stored "42" gives "1". uid "7" with groupAdmin "1" gives "2",
        // and with groupAdmin "0" or null gives "3".
        return if (bean.uid != SpUtils.getStringSp("sp_uid")) {//不是车锁拥有者
            if (bean.groupAdmin == "1") {//子管理员
                "2"
            } else {//普通用户
                "3"
            }
        } else {//车锁拥有者
            "1"
        }
    }

    /**
     * Holds the outcome of the last lock deletion.
     */
    private val _deleteDeviceResult = MutableLiveData<MyResult<Int>>()
    val deleteDeviceResult: MutableLiveData<MyResult<Int>> = _deleteDeviceResult

    /**
     * 删除车锁
     *
     * @param id      车锁id
     */
    fun deleteDevice(id: String) {
        repository.deleteDevice(id, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteDeviceResult.value = MyResult(success = result)
            }

            // Inside this block, id is the listener's error code. It hides deleteDevice's id
            // parameter, which cannot be reached by that name here.
            override fun onError(id: Int, e: Throwable?) {
                _deleteDeviceResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of the last remote unlock. The optional listener passed to networkUnlock
     * sees the same outcome first.
     */
    private val _networkUnlockResult = MutableLiveData<MyResult<Int>>()
    val networkUnlockResult: MutableLiveData<MyResult<Int>> = _networkUnlockResult

    /**
     * 网络开锁
     *
     * @param imei      车锁imei
     * @param type      类型
     */
    fun networkUnlock(imei: String, type: String, listener: OnResultListener<Int>? = null) {
        // type is forwarded as it is. As in getInfoByMac, the listener runs before the LiveData is
        // set, and only the listener receives the Throwable.
        repository.networkUnlock(imei, type, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                listener?.onSuccess(result)
                _networkUnlockResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                listener?.onError(id, e)
                _networkUnlockResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of the last remote lock, kept apart from the unlock result so the two
     * commands do not overwrite each other.
     */
    private val _networkLockResult = MutableLiveData<MyResult<Int>>()
    val networkLockResult: MutableLiveData<MyResult<Int>> = _networkLockResult

    /**
     * 网络关锁
     */
    fun networkLock(imei: String, listener: OnResultListener<Int>? = null) {
        // Takes no type argument, unlike networkUnlock. Otherwise the order is the same: the
        // listener first, then the LiveData.
        repository.networkLock(imei, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                listener?.onSuccess(result)
                _networkLockResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                listener?.onError(id, e)
                _networkLockResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the Int returned by the last device-info edit.
     */
    private val _modifyDeviceInfoResult = MutableLiveData<MyResult<Int>>()
    val modifyDeviceInfoResult: MutableLiveData<MyResult<Int>> = _modifyDeviceInfoResult

    /**
     * 编辑车锁信息
     *
     * @param mac                   车锁mac
     * @param name                  车锁名称
     * @param lockType              车锁型号
     * @param lockColor             车锁颜色
     * @param parentId              父级id
     * @param password              车锁密码
     * @param rfidList              卡列表
     * @param icon                  车锁封面图标
     * @param type                  类型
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
        type: String
    ) {
        // Nine strings are passed to the repository by position. parentId, rfidList and icon go
        // through unchanged, and nothing here turns empty values into nulls.
        repository.modifyDeviceInfo(
            mac,
            name,
            lockType,
            lockColor,
            parentId,
            password,
            rfidList,
            icon,
            type,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _modifyDeviceInfoResult.value = MyResult(success = result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _modifyDeviceInfoResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * Holds the full list of gear presets for the last imei queried. Each success replaces it.
     */
    private val _getGearConfigResult = MutableLiveData<MyResult<ArrayList<GearSettingBean>>>()
    val getGearConfigResult: MutableLiveData<MyResult<ArrayList<GearSettingBean>>> =
        _getGearConfigResult

    /**
     * 获取档位配置
     */
    fun getGearConfig(imei: String) {
        // Only the imei is sent. Which presets come back is decided by the reply.
        repository.getGearConfig(imei, object : OnResultListener<ArrayList<GearSettingBean>> {
            override fun onSuccess(result: ArrayList<GearSettingBean>) {
                _getGearConfigResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getGearConfigResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of the last create-or-update of a preset.
     */
    private val _updateGearConfigResult = MutableLiveData<MyResult<Int>>()
    val updateGearConfigResult: MutableLiveData<MyResult<Int>> = _updateGearConfigResult

    /**
     * 修改档位配置
     *
     * @param imei        车锁imei
     * @param name        档位配置名称
     * @param gearSetStr  档位配置数据json数组
     * @param id          档位配置id,不传就是新增
     */
    fun updateGearConfig(imei: String, name: String, gearSetStr: String?, id: String?) {
        // Both nullable arguments, gearSetStr and id, go to the repository unchanged. Nothing here
        // swaps null for an empty string.
        repository.updateGearConfig(imei, name, gearSetStr, id, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _updateGearConfigResult.value = MyResult(success = result)
            }

            // The error-code parameter is named id and hides updateGearConfig's preset id inside
            // this block.
            override fun onError(id: Int, e: Throwable?) {
                _updateGearConfigResult.value = MyResult(error = id)
            }

        })
    }

    private val _deleteGearConfigResult = MutableLiveData<MyResult<Int>>()
    val deleteGearConfigResult: MutableLiveData<MyResult<Int>> = _deleteGearConfigResult

    /**
     * 删除档位配置
     *
     * @param id      档位配置id
     */
    fun deleteGearConfig(id: String) {
        // Takes the preset id. Inside onError below, id again means the error code and hides this
        // argument.
        repository.deleteGearConfig(id, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteGearConfigResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _deleteGearConfigResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Only uploadRideInfo sets this. The same outcome also goes out on the event bus, so code
     * without this ViewModel can react to it.
     */
    private val _uploadRideInfoResult = MutableLiveData<MyResult<EndRideBean>>()
    val uploadRideInfoResult: MutableLiveData<MyResult<EndRideBean>> = _uploadRideInfoResult


    /**
     * Ends a ride in two steps. It first asks RideLocationUtils to turn the start and end
     * coordinates stored under mac into addresses, and it calls uploadRideInfo only inside that
     * callback. If the address callback never fires, nothing is uploaded and uploadRideInfoResult
     * stays unchanged.
     */
    fun uploadRideData(
        context: Context,
        imei: String,
        mac: String,
        singleMileage: String,
        maximumSpeed: String,
        averageSpeed: String,
        endTotalMileage: String,
        endTotalCalorie: String,
        logFile:String
    ) {
        // context is used only for the address lookup. The coordinates are read here for the
        // lookup and read again at upload time, so a change stored under mac in between sends
        // coordinates that differ from the addresses.
        RideLocationUtils.getStartAndEndAddress(
            context,
            RideLocationUtils.getStartLat(mac),
            RideLocationUtils.getStartLng(mac),
            RideLocationUtils.getEndLat(mac),
            RideLocationUtils.getEndLng(mac),
            object : StartAndEndAddressListener {
                override fun resultAddress(startAddress: String, endAddress: String) {
                    // Ride data is read by mac when the callback fires, not when uploadRideData
                    // was called. A missing start time is sent as "0" and a missing path as "".
                    // Start and end times go out in whole seconds, the end taken at this moment.
                    // Example: 5999 ms gives "5" because the division truncates.
                    uploadRideInfo(
                        mac,
                        imei,
                        ((RideLocationUtils.getData(mac)?.startTime ?: 0L) / 1000).toString(),
                        (System.currentTimeMillis() / 1000).toString(),
                        RideLocationUtils.getStartLat(mac),
                        RideLocationUtils.getStartLng(mac),
                        RideLocationUtils.getEndLat(mac),
                        RideLocationUtils.getEndLng(mac),
                        singleMileage,
                        RideLocationUtils.getData(mac)?.pathStr ?: "",
                        startAddress,
                        endAddress,
                        maximumSpeed,
                        averageSpeed,
                        endTotalMileage,
                        endTotalCalorie,
                        logFile
                    )
                }

            })
    }


    /**
     * 骑行结束时上传骑行信息
     *
     * @param mac       车锁mac
     * @param imei      车锁imei
     * @param startDate 骑行开始时间戳
     * @param endDate   骑行结束时间戳
     * @param startLat  骑行开始纬度
     * @param startLng  骑行开始经度
     * @param endLat    骑行结束纬度
     * @param endLng    骑行结束经度
     * @param kilometre 骑行公里数
     * @param jsonData  路径
     */
    private fun uploadRideInfo(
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
        logFile:String
    ) {
        // Seventeen strings go to the repository by position. kilometre carries singleMileage from
        // uploadRideData and jsonData carries the stored path, so the parameter names differ
        // between the two methods.
        repository.uploadRideInfo(
            mac,
            imei,
            startDate,
            endDate,
            startLat,
            startLng,
            endLat,
            endLng,
            kilometre,
            jsonData,
            startAddress,
            endAddress,
            maximumSpeed,
            averageSpeed,
            endTotalMileage,
            endTotalCalorie,
            logFile,
            object : OnResultListener<EndRideBean> {
                override fun onSuccess(result: EndRideBean) {
                    // The log line is written before the LiveData is set, so it appears even if an
                    // observer throws.
                    LogUtils.i("DeviceRepository", "-------------------------------  走了ViewModel  ")
                    _uploadRideInfoResult.value = MyResult(success = result)
                    // Besides the LiveData, the result is broadcast as a CommonEvent with code 51
                    // and payload MyResult(result, null). Any subscriber on BusUtils receives it,
                    // as well as observers of uploadRideInfoResult.
                    BusUtils.post(CommonEvent(51, MyResult(result, null)))
                }

                override fun onError(id: Int, e: Throwable?) {
                    _uploadRideInfoResult.value = MyResult(error = id)
                    // On failure the bus event carries MyResult(null, id), so subscribers check
                    // which of the two is set. Both the LiveData and the bus get the outcome in
                    // both branches.
                    BusUtils.post(CommonEvent(51, MyResult(null, id)))
                }

            })
    }

    /**
     * Holds the outcome of removing locks from a group.
     */
    private val _deleteAssociateDeviceResult = MutableLiveData<MyResult<Int>>()
    val deleteAssociateDeviceResult: MutableLiveData<MyResult<Int>> =
        _deleteAssociateDeviceResult

    /**
     * 删除归类车锁
     *
     * @param idsList 车锁ids
     */
    fun deleteAssociateDevice(idsList: String) {
        // idsList is a single string, so several ids must be combined by the caller before this
        // call.
        repository.deleteAssociateDevice(idsList, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteAssociateDeviceResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _deleteAssociateDeviceResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of reporting a Bluetooth unlock to the server.
     */
    private val _uploadBleUnlockResult = MutableLiveData<MyResult<Int>>()
    val uploadBleUnlockResult: MutableLiveData<MyResult<Int>> = _uploadBleUnlockResult

    /**
     * 蓝牙开锁上报
     *
     * @param number  车锁编号
     * @param mac     车锁mac
     */
    fun uploadBleUnlock(number: String, mac: String) {
        // Sends both number and mac. Neither one is derived from the other here.
        repository.uploadBleUnlock(number, mac, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _uploadBleUnlockResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _uploadBleUnlockResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of reporting a Bluetooth lock.
     */
    private val _uploadBleLockResult = MutableLiveData<MyResult<Int>>()
    val uploadBleLockResult: MutableLiveData<MyResult<Int>> = _uploadBleLockResult

    /**
     * 蓝牙关锁上报
     *
     * @param number    车锁编号
     * @param gLat      纬度
     * @param gLng      经度
     */
    fun uploadBleLock(
        number: String,
        gLat: String,
        gLng: String
    ) {
        // The coordinates arrive as strings and are sent without parsing, so their format is
        // whatever the caller produced.
        repository.uploadBleLock(
            number,
            gLat,
            gLng,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _uploadBleLockResult.value = MyResult(success = result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _uploadBleLockResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * Holds the outcome of the combined unlock-and-lock report, separate from the two single
     * reports above.
     */
    private val _uploadBleUnlockAndLockResult = MutableLiveData<MyResult<Int>>()
    val uploadBleUnlockAndLockResult: MutableLiveData<MyResult<Int>> =
        _uploadBleUnlockAndLockResult

    /**
     * 蓝牙开关锁上报
     *
     * @param id      车锁id
     * @param status 0=开锁 1=关锁
     * @param date 时间戳
     */
    fun uploadBleUnlockAndLock(id: String, status: String, date: String) {
        // status and date are forwarded as strings, following the parameter note above. No
        // timestamp is filled in here.
        repository.uploadBleUnlockAndLock(id, status, date, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _uploadBleUnlockAndLockResult.value = MyResult(success = result)
            }

            // Here id is the error code. It hides the lock id passed to uploadBleUnlockAndLock.
            override fun onError(id: Int, e: Throwable?) {
                _uploadBleUnlockAndLockResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * This belongs to trackingSwitch. trackSwitch has its own field, trackSwitchResult, with a
     * similar name.
     */
    private val _trackingSwitchResult = MutableLiveData<MyResult<Int>>()
    val trackingSwitchResult: MutableLiveData<MyResult<Int>> = _trackingSwitchResult

    /**
     * 排行榜小区关注开关
     *
     * @param imei      车锁imei
     * @param type      传空为获取用户关注状态
     * @param number    小区id
     */
    fun trackingSwitch(imei: String, type: String, number: String) {
        // The same call both queries and sets the follow state, depending on type, so one LiveData
        // receives both kinds of answer.
        repository.trackingSwitch(imei, type, number, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _trackingSwitchResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _trackingSwitchResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Finishes nearby-device discovery. macList is the string sent to the server, and deviceList
     * holds the local scan results, which are changed in place once the reply arrives.
     */
    fun getBindableDeviceList(macList: String, deviceList: ArrayList<ScanBean>) {
        repository.getBindableDeviceList(
            macList,
            object : OnResultListener<ArrayList<DeviceBean>> {
                override fun onSuccess(result: ArrayList<DeviceBean>) {
                    // Each scanned device gets the first returned bean whose mac equals its
                    // Bluetooth address and whose typeKey passes isTargetDevice. break stops at
                    // that first match, so later duplicates in result are ignored. A ScanBean with
                    // no match keeps whatever deviceBean it already had.
                    deviceList.forEach {
                        for (bean in result) {
                            if (it.device?.address == bean.mac && DeviceManager.isTargetDevice(bean.typeKey)){
                                it.deviceBean = bean
                                break
                            }
                        }
                    }

                    // For example, scans A, B and C with matches for A and C give bindableList [A,
                    // C] and unknownList [B], in scan order. These are the same ScanBean objects
                    // the caller passed in.
                    val bean = NearbyDeviceBean()
                    deviceList.forEach {
                        if (it.deviceBean != null) {
                            bean.bindableList.add(it)
                        } else {
                            bean.unknownList.add(it)
                        }
                    }
                    // status is set to 1 before posting. MyResult(bean) fills the first
                    // constructor slot, the same one that success fills elsewhere.
                    bean.status = 1
                    _getNearbyDeviceList.value = MyResult(bean)
                }

                override fun onError(id: Int, e: Throwable?) {
                    // On failure only the error id is posted. Entries in deviceList are left
                    // exactly as they were.
                    _getNearbyDeviceList.value = MyResult(error = id)
                }

            })
    }

    /**
     * Holds the outcome of changing the Bluetooth password of a lock.
     */
    private val _modifyBlePswResult = MutableLiveData<MyResult<Int>>()
    val modifyBlePswResult: MutableLiveData<MyResult<Int>> = _modifyBlePswResult

    fun modifyBlePsw(lockId: String, password: String) {
        // lockId and the new password go through as plain strings. The password is not checked or
        // transformed here.
        repository.modifyBlePsw(lockId, password, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _modifyBlePswResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _modifyBlePswResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the String returned when a ride target is saved. Its content is not interpreted here.
     */
    private val _saveTargetDataResult = MutableLiveData<MyResult<String>>()
    val saveTargetDataResult: MutableLiveData<MyResult<String>> = _saveTargetDataResult

    /**
     * 保存目标数据
     *
     * @param imei      车锁imei
     * @param startDate 骑行开始时间
     * @param startLat  骑行开始纬度
     * @param startLng  骑行开始经度
     * @param kilometreTarget 骑行目标里程
     * @param durationTarget 骑行目标时长
     */
    fun saveTargetData(
        imei: String,
        startDate: String,
        startLat: String,
        startLng: String,
        kilometreTarget: String,
        durationTarget: String
    ) {
        // The start point and time are sent together with the mileage and duration targets, all as
        // strings, in this order.
        repository.saveTargetData(imei, startDate, startLat, startLng, kilometreTarget, durationTarget, object :
            OnResultListener<String> {
            override fun onSuccess(result: String) {
                _saveTargetDataResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _saveTargetDataResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the String returned by the last target report.
     */
    private val _reportTargetDataResult = MutableLiveData<MyResult<String>>()
    val reportTargetDataResult: MutableLiveData<MyResult<String>> = _reportTargetDataResult

    /**
     * 上报里程反馈
     *
     * @param imei      车锁imei
     * @param kilometre 骑行结束时的当次骑行里程
     * @param duration  骑行结束时的当次骑行时长
     * @param kilometreTarget 本次骑行目标里程
     * @param durationTarget 本次骑行目标时长
     */
    fun reportTargetData(
        imei: String,
        kilometre: String,
        duration: String,
        kilometreTarget: String,
        durationTarget: String
    ) {
        // The actual values come first and the targets second. Swapping kilometre and
        // kilometreTarget would compile but report the wrong pair.
        repository.reportTargetData(imei, kilometre, duration, kilometreTarget, durationTarget, object :
            OnResultListener<String> {
            override fun onSuccess(result: String) {
                _reportTargetDataResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _reportTargetDataResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * No LiveData here records the outcome. It goes to a new UpdateRideStatusCallback for each
     * call.
     */
    fun updateRideStatus(imei: String, status: Int) {
        repository.updateRideStatus(imei, status, UpdateRideStatusCallback())
    }

    /**
     * Only the default listener inside getNewestFirmware writes this, and only on success. A
     * failed lookup leaves the previous value in place.
     */
    private val _getNewestFirmwareResult =
        MutableLiveData<MyResult<List<DeviceFirmwareVersionBean>>>()
    val getNewestFirmwareResult: MutableLiveData<MyResult<List<DeviceFirmwareVersionBean>>> =
        _getNewestFirmwareResult

    /**
     * 蓝牙升级
     *
     * @param deviceBean          设备
     * @param infoList            设备信息列表（通过蓝牙OTA获取）
     * @param productType         车锁型号
     * @param firmwareVersionList 可升级固件集合
     */
    fun getNewestFirmware(
        deviceBean: DeviceBean?,
        infoList: ArrayList<VersionInfoBean>,
        productType: String,
        firmwareVersionList: ArrayList<DeviceFirmwareVersionBean>,
        listener: OnResultListener<ArrayList<DeviceFirmwareVersionBean>>? = null
    ) {
        // The platform picks the request. A null deviceBean or typeVo, a null or empty platform,
        // or platform "1" uses getNewestFirmware. Any other value, such as "2", uses
        // getNewestFirmware2, which also receives the imei (or an empty string) and the OTA
        // infoList.
        if (deviceBean?.typeVo?.platform.isNullOrEmpty() || deviceBean?.typeVo?.platform == "1") {
            // The boolean is true exactly when listener is null. With a listener, that listener
            // gets the result and the LiveData is not touched. Without one, an inline listener
            // stores successes in getNewestFirmwareResult.
            repository.getNewestFirmware(
                listener == null,
                productType,
                firmwareVersionList,
                if (listener == null) object : OnResultListener<ArrayList<DeviceFirmwareVersionBean>> {
                    override fun onSuccess(data: ArrayList<DeviceFirmwareVersionBean>) {
                        _getNewestFirmwareResult.value = MyResult(success = data)
                    }

                    // With no listener given, errors are discarded. Nothing is posted, so
                    // observers cannot tell a failure from a request still in flight.
                    override fun onError(err_code: Int, throwable: Throwable?) {}

                } else listener
            )
        } else {
            // Listener selection works as in the first branch, and infoList is sent only on this
            // path. The empty-string imei applies only when deviceBean is present without an imei,
            // because a null deviceBean never reaches this branch.
            repository.getNewestFirmware2(
                deviceBean?.imei ?: "",
                listener == null,
                productType,
                firmwareVersionList,
                infoList,
                if (listener == null) object : OnResultListener<ArrayList<DeviceFirmwareVersionBean>> {
                    override fun onSuccess(data: ArrayList<DeviceFirmwareVersionBean>) {
                        _getNewestFirmwareResult.value = MyResult(success = data)
                    }

                    override fun onError(err_code: Int, throwable: Throwable?) {}

                } else listener
            )
        }

    }


    /**
     * Holds one page of messages for the imei. Each success replaces the previous page.
     */
    private val _getNewsResult = MutableLiveData<MyResult<ArrayList<NewsBean>>>()
    val getNewsResult: MutableLiveData<MyResult<ArrayList<NewsBean>>> = _getNewsResult

    /**
     * 获取消息列表
     *
     * @param imei         车锁imei
     * @param pageNo       页数
     */
    fun getNews(
        imei: String,
        pageNo: Int
    ) {
        // imei and pageNo are forwarded unchanged. Any paging bounds are left to the repository's
        // reply.
        repository.getNews(
            imei,
            pageNo,
            object : OnResultListener<ArrayList<NewsBean>> {
                override fun onSuccess(data: ArrayList<NewsBean>) {
                    _getNewsResult.value = MyResult(success = data)
                }

                override fun onError(err_code: Int, throwable: Throwable?) {
                    _getNewsResult.value = MyResult(error = err_code)
                }

            }
        )
    }

    /**
     * Holds the outcome of the last message deletion.
     */
    private val _deleteNewsResult = MutableLiveData<MyResult<Int>>()
    val deleteNewsResult: MutableLiveData<MyResult<Int>> = _deleteNewsResult

    fun deleteNews(
        ids: String
    ) {
        // ids arrives as one string, so several messages are combined by the caller.
        repository.deleteNews(
            ids,
            object : OnResultListener<Int> {
                override fun onSuccess(data: Int) {
                    _deleteNewsResult.value = MyResult(success = data)
                }

                override fun onError(err_code: Int, throwable: Throwable?) {
                    _deleteNewsResult.value = MyResult(error = err_code)
                }

            }
        )
    }

    /**
     * Holds the reminder list for the last id queried, replaced as a whole on each success.
     */
    private val _getRemindListResult = MutableLiveData<MyResult<ArrayList<RemindBean>>>()
    val getRemindListResult: MutableLiveData<MyResult<ArrayList<RemindBean>>> = _getRemindListResult

    /**
     * 获取提醒列表
     */
    fun getRemindList(id: String) {
        // Takes a single id. Nothing here checks whether it is a lock id or an imei.
        repository.getRemindList(
            id,
            object : OnResultListener<ArrayList<RemindBean>> {
                override fun onSuccess(data: ArrayList<RemindBean>) {
                    _getRemindListResult.value = MyResult(success = data)
                }

                override fun onError(err_code: Int, throwable: Throwable?) {
                    _getRemindListResult.value = MyResult(error = err_code)
                }

            }
        )
    }

    /**
     * Holds the outcome of the last reminder deletion.
     */
    private val _deleteRemindResult = MutableLiveData<MyResult<Int>>()
    val deleteRemindResult: MutableLiveData<MyResult<Int>> = _deleteRemindResult

    /**
     * 删除提醒
     *
     * @param lockId 车锁id
     * @param type 类型,0:故障，1:保养，2:充电，3:电池异常
     */
    fun deleteRemind(
        lockId: String,
        type: String,
    ) {
        // lockId and the type code are sent together, so one call targets one reminder type on one
        // lock.
        repository.deleteRemind(
            lockId, type,
            object : OnResultListener<Int> {
                override fun onSuccess(data: Int) {
                    _deleteRemindResult.value = MyResult(success = data)
                }

                override fun onError(err_code: Int, throwable: Throwable?) {
                    _deleteRemindResult.value = MyResult(error = err_code)
                }

            }
        )
    }

    /**
     * Holds the outcome of the last reminder creation.
     */
    private val _addRemindResult = MutableLiveData<MyResult<Int>>()
    val addRemindResult: MutableLiveData<MyResult<Int>> = _addRemindResult

    /**
     * 添加提醒
     *
     * @param type              类型:1:电压，2:档位，3:距离，4:时间，5:骑行距离，6骑行时间
     * @param lockId            车锁id
     * @param power             电压,电压单位换算，例如，47.5表示47.5v，前端传475
     * @param mileage           里程
     * @param gear              档位
     * @param distance          距离（单位公里）
     * @param remainingTime     时间（时间戳）
     * @param cyclingDistance   骑行距离
     * @param cyclingTime       骑行时间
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
    ) {
        // All nine values go to the repository as strings in this order. Conversions such as the
        // power scaling described above are up to the caller, because nothing here converts.
        repository.addRemind(
            type, lockId, power, mileage, gear, distance, remainingTime, cyclingDistance, cyclingTime,
            object : OnResultListener<Int> {
                override fun onSuccess(data: Int) {
                    _addRemindResult.value = MyResult(success = data)
                }

                override fun onError(err_code: Int, throwable: Throwable?) {
                    _addRemindResult.value = MyResult(error = err_code)
                }

            }
        )
    }

    /**
     * Declared above its LiveData field. Property initializers still run during construction,
     * before any method can be called, so _getRankingListResult exists when the listener fires.
     */
    fun getRankingList(
        pageNo: String,
        type: String,
    ) {
        repository.getRankingList(
            pageNo, type,
            object : OnResultListener<ArrayList<RankingListBean>> {
                override fun onSuccess(data: ArrayList<RankingListBean>) {
                    _getRankingListResult.value = MyResult(success = data)
                }

                override fun onError(err_code: Int, throwable: Throwable?) {
                    _getRankingListResult.value = MyResult(error = err_code)
                }

            }
        )
    }

    /**
     * Holds one ranking page. pageNo is a String here, unlike the Int page numbers used by getNews
     * and getRidingHistory.
     */
    private val _getRankingListResult = MutableLiveData<MyResult<ArrayList<RankingListBean>>>()
    val getRankingListResult: MutableLiveData<MyResult<ArrayList<RankingListBean>>> = _getRankingListResult

    /**
     * Holds the trajectory returned by userTrajectory. Each success replaces it completely.
     */
    private val _userTrajectoryResult = MutableLiveData<MyResult<TrajectoryBean>>()
    val userTrajectoryResult: MutableLiveData<MyResult<TrajectoryBean>> = _userTrajectoryResult

    /**
     * Holds the ranking returned by userRanking.
     */
    private val _userRankingResult = MutableLiveData<MyResult<UserRankingBean>>()
    val userRankingResult: MutableLiveData<MyResult<UserRankingBean>> = _userRankingResult


    /**
     * timeType and date select the period as plain strings. The whole TrajectoryBean replaces the
     * previous value.
     */
    fun userTrajectory(
        imei: String,
        timeType: String,
        date: String,
    ) {
        repository.userTrajectory(
            imei,
            timeType,
            date,
            object : OnResultListener<TrajectoryBean> {
                override fun onSuccess(data: TrajectoryBean) {
                    _userTrajectoryResult.value = MyResult(success = data)
                }

                override fun onError(err_code: Int, throwable: Throwable?) {
                    _userTrajectoryResult.value = MyResult(error = err_code)
                }

            }
        )
    }

    /**
     * No argument is passed, so this request carries nothing from the caller.
     */
    fun userRanking() {
        repository.userRanking(
            object : OnResultListener<UserRankingBean> {
                override fun onSuccess(data: UserRankingBean) {
                    _userRankingResult.value = MyResult(success = data)
                }

                override fun onError(err_code: Int, throwable: Throwable?) {
                    _userRankingResult.value = MyResult(error = err_code)
                }

            }
        )
    }

    /**
     * Holds the outcome of switching location tracking for a lock, separate from
     * trackingSwitchResult.
     */
    private val _trackSwitchResult = MutableLiveData<MyResult<Int>>()
    val trackSwitchResult: MutableLiveData<MyResult<Int>> = _trackSwitchResult

    /**
     * 定位轨迹开关
     *
     * @param lockId      车锁id
     * @param tracking      定位轨迹开关 0：关 1：开
     */
    fun trackSwitch(lockId: String, tracking: String) {
        // Keyed by lockId, while trackingSwitch and reminderSwitch are keyed by imei.
        repository.trackSwitch(lockId, tracking, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _trackSwitchResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _trackSwitchResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of the last reminder-switch change.
     */
    private val _reminderSwitchResult = MutableLiveData<MyResult<Int>>()
    val reminderSwitchResult: MutableLiveData<MyResult<Int>> = _reminderSwitchResult

    fun reminderSwitch(imei: String, type: String) {
        // type is forwarded as it is. What each value switches is not decided here.
        repository.reminderSwitch(imei, type, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _reminderSwitchResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _reminderSwitchResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of the last network anti-theft switch.
     */
    private val _networkAntiTheftSwitchResult = MutableLiveData<MyResult<Int>>()
    val networkAntiTheftSwitchResult: MutableLiveData<MyResult<Int>> = _networkAntiTheftSwitchResult

    fun networkAntiTheftSwitch(imei: String, type: String) {
        // Like reminderSwitch, it takes an imei and a type string and stores the Int outcome.
        repository.networkAntiTheftSwitch(imei, type, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _networkAntiTheftSwitchResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _networkAntiTheftSwitchResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the last-ride bean fetched by imei.
     */
    private val _getLastRideDataResult = MutableLiveData<MyResult<LastRideDataBean>>()
    val getLastRideDataResult: MutableLiveData<MyResult<LastRideDataBean>> = _getLastRideDataResult

    /**
     * 获取上次骑行数据
     *
     * @param imei      车锁imei
     */
    fun getLastRideData(imei: String) {
        repository.getLastRideData(imei, object : OnResultListener<LastRideDataBean> {
            override fun onSuccess(result: LastRideDataBean) {
                _getLastRideDataResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getLastRideDataResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Uses the same bean type as getLastRideData but stores into its own field, so starting a ride
     * and looking up the last ride do not overwrite each other.
     */
    private val _startRideResult = MutableLiveData<MyResult<LastRideDataBean>>()
    val startRideResult: MutableLiveData<MyResult<LastRideDataBean>> = _startRideResult

    /**
     * 开始骑行
     *
     * @param imei      车锁imei
     * @param startLat      开始骑行纬度
     * @param startLng      开始骑行经度
     * @param startTotalMileage      开始骑行总公里数
     * @param startTotalCalorie      开始骑行总热量
     */
    fun startRide(
        imei: String,
        startLat: String,
        startLng: String,
        startTotalMileage: String,
        startTotalCalorie: String
    ) {
        // startTotalMileage and startTotalCalorie pair with the endTotalMileage and
        // endTotalCalorie that uploadRideData later sends. All of them are sent as strings.
        repository.startRide(
            imei,
            startLat,
            startLng,
            startTotalMileage,
            startTotalCalorie,
            object : OnResultListener<LastRideDataBean> {
                override fun onSuccess(result: LastRideDataBean) {
                    _startRideResult.value = MyResult(success = result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _startRideResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * Only the first getFunctionMenu overload writes this. The overload that takes a listener
     * leaves it untouched.
     */
    private val _getFunctionMenuResult = MutableLiveData<MyResult<ArrayList<FunctionMenuBean>>>()
    val getFunctionMenuResult: MutableLiveData<MyResult<ArrayList<FunctionMenuBean>>> = _getFunctionMenuResult

    /**
     * 获取App功能菜单列表
     *
     * @param packageName      包名
     * @param parentId      车型id
     */
    fun getFunctionMenu(
        packageName: String,
        parentId: String,
    ) {
        // packageName and parentId together select the menu. Each success replaces the list.
        repository.getFunctionMenu(
            packageName,
            parentId, object : OnResultListener<ArrayList<FunctionMenuBean>> {
                override fun onSuccess(result: ArrayList<FunctionMenuBean>) {
                    _getFunctionMenuResult.value = MyResult(success = result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _getFunctionMenuResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * 获取App功能菜单列表
     *
     * @param packageName      包名
     * @param parentId      车型id
     */
    fun getFunctionMenu(
        packageName: String,
        parentId: String,
        listener: OnResultListener<ArrayList<FunctionMenuBean>>
    ) {
        // This overload passes the caller's listener straight to the repository. No LiveData here
        // is updated, and errors reach the listener with their Throwable.
        repository.getFunctionMenu(
            packageName,
            parentId, listener
        )
    }

    /**
     * Holds the String returned when data is synchronised.
     */
    private val _synchronousDataResult = MutableLiveData<MyResult<String>>()
    val synchronousDataResult: MutableLiveData<MyResult<String>> = _synchronousDataResult

    fun synchronousData(map: HashMap<String, String>) {
        // The map is sent as it is. Its keys and values are whatever the caller put in.
        repository.synchronousData(map, object : OnResultListener<String> {
            override fun onSuccess(result: String) {
                _synchronousDataResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _synchronousDataResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the synchronised data read back for an imei.
     */
    private val _getSynchronousDataResult = MutableLiveData<MyResult<SynchronousDataBean>>()
    val getSynchronousDataResult: MutableLiveData<MyResult<SynchronousDataBean>> =
        _getSynchronousDataResult

    fun getSynchronousData(imei: String) {
        // This is the read counterpart of synchronousData: it takes only an imei and stores the
        // returned bean.
        repository.getSynchronousData(imei, object : OnResultListener<SynchronousDataBean> {
            override fun onSuccess(result: SynchronousDataBean) {
                _getSynchronousDataResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getSynchronousDataResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the battery statistics list for the last imei queried.
     */
    private val _getElectricityStatisticsResult =
        MutableLiveData<MyResult<ArrayList<BatteryBean>>>()
    val getElectricityStatisticsResult: MutableLiveData<MyResult<ArrayList<BatteryBean>>> =
        _getElectricityStatisticsResult

    fun getElectricityStatistics(imei: String) {
        // Each success replaces the list, and an error leaves only its id in the LiveData.
        repository.getElectricityStatistics(
            imei,
            object : OnResultListener<ArrayList<BatteryBean>> {
                override fun onSuccess(result: ArrayList<BatteryBean>) {
                    _getElectricityStatisticsResult.value = MyResult(success = result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _getElectricityStatisticsResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * Holds the latest real-time ride data. Repeated polling overwrites it each time.
     */
    private val _getRideDataResult = MutableLiveData<MyResult<RideDataBean>>()
    val getRideDataResult: MutableLiveData<MyResult<RideDataBean>> = _getRideDataResult

    /**
     * 获取骑行实时数据
     *
     * @param imei      车锁imei
     * @param packageName      包名
     * @param parentId      车型id
     */
    fun getRideData(imei: String, packageName: String, parentId: String) {
        repository.getRideData(imei, packageName, parentId, object : OnResultListener<RideDataBean> {
            override fun onSuccess(result: RideDataBean) {
                // MyResult(result) fills the first constructor slot, the same slot as success =
                // result in other methods.
                _getRideDataResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getRideDataResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of the last alarm trigger.
     */
    private val _alarmBellResult = MutableLiveData<MyResult<Int>>()
    val alarmBellResult: MutableLiveData<MyResult<Int>> = _alarmBellResult

    /**
     *触发警铃
     *
     * @param imei      车锁imei
     * @param type      类型
     */
    fun alarmBell(imei: String, type: String) {
        // imei and type go through unchanged, and the Int outcome goes into the first constructor
        // slot.
        repository.alarmBell(imei, type, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _alarmBellResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _alarmBellResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of deleting a ride record by imei.
     */
    private val _deleteRideRecordResult = MutableLiveData<MyResult<Int>>()
    val deleteRideRecordResult: MutableLiveData<MyResult<Int>> = _deleteRideRecordResult

    /**
     *删除骑行记录
     *
     * @param imei      车锁imei
     */
    fun deleteRideRecord(imei: String) {
        // Takes only an imei, unlike deleteRidingHistory, which takes record ids.
        repository.deleteRideRecord(imei, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteRideRecordResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _deleteRideRecordResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of the last fault report.
     */
    private val _reportErrorCodeResult = MutableLiveData<MyResult<Int>>()
    val reportErrorCodeResult: MutableLiveData<MyResult<Int>> = _reportErrorCodeResult

    /**
     *上报故障
     *
     * @param imei      车锁imei
     */
    fun reportErrorCode(
        imei: String,
        errorString: String,
        lat: String,
        lng: String
    ) {
        // errorString and the coordinates are sent as strings. Nothing here parses them or fills
        // in a location.
        repository.reportErrorCode(
            imei,
            errorString,
            lat,
            lng,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _reportErrorCodeResult.value = MyResult(result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _reportErrorCodeResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * Holds the configuration bean returned for a type.
     */
    private val _getConfigKeyResult = MutableLiveData<MyResult<ConfigKeyBean>>()
    val getConfigKeyResult: MutableLiveData<MyResult<ConfigKeyBean>> = _getConfigKeyResult

    /**
     * 获取配置key
     *
     * @param type 类型
     */
    fun getConfigKey(type: String) {
        // Only the type string is sent. Each success replaces the previous bean, whatever its
        // type.
        repository.getConfigKey(type, object : OnResultListener<ConfigKeyBean> {
            override fun onSuccess(result: ConfigKeyBean) {
                _getConfigKeyResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getConfigKeyResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Holds the outcome of uploading a firmware-upgrade log.
     */
    private val _uploadFirmwareLogResult = MutableLiveData<MyResult<Int>>()
    val uploadFirmwareLogResult: MutableLiveData<MyResult<Int>> = _uploadFirmwareLogResult

    /**
     * 固件升级日志
     *
     * @param imei        车锁imei
     * @param lockTypeId  车型号ID
     * @param logFile     日志文件
     * @param remark      备注：固件文件的详细描述
     * @param result      升级结果：1- 升级成功 2-升级失败
     * @param type        固件类型：1-车锁、2-仪表、3-控制器、4-蓝牙
     * @param versionCode 版本号
     */
    fun uploadFirmwareLog(
        imei: String, lockTypeId: String, logFile: String,
        remark: String, result: String, type: String, versionCode: String
    ) {
        // Seven strings are passed by position, following the parameter notes above for the result
        // and type codes.
        repository.uploadFirmwareLog(
            imei, lockTypeId, logFile,
            remark, result, type, versionCode,
            object : OnResultListener<Int> {
                // Inside this block, result is the Int from the repository. It hides the result
                // argument of uploadFirmwareLog.
                override fun onSuccess(result: Int) {
                    _uploadFirmwareLogResult.value = MyResult(success = result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _uploadFirmwareLogResult.value = MyResult(error = id)
                }

            })
    }


    companion object {
        private const val TAG = "DeviceViewModel"
    }
}
