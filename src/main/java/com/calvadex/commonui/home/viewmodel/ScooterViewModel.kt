/*
 * Locks and unlocks a scooter through a server API and a Bluetooth meter session at the same time,
 * and reads, caches and formats the device's firmware tables for display. A lock command sends a
 * network request. Its success starts a main-thread poll (mHandler and getLockInfo), while
 * handlerStatus reads the meter's lock byte and sends the matching Bluetooth command. start and
 * end record the outcome in per-MAC flags, which the polling and report paths check. Firmware
 * loading is a chain of callbacks with one LiveData per table: each step appends a section to
 * typeInfoList and caches the raw bytes per MAC and table. appContext must be set before any
 * firmware or Bluetooth lock call.
 */
package com.calvadex.commonui.home.viewmodel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.DeviceFirmwareInfo
import com.calvadex.commonui.network.bean.DeviceFirmwareTypeInfo
import com.calvadex.commonui.network.bean.DeviceFirmwareVersionBean
import com.calvadex.commonui.network.bean.DeviceStatusBean
import com.calvadex.commonui.network.bean.LockStatusBean
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonutils.dialog.RequestDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.FunctionMenuBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.NotifyCallback
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.protocol.meter.bf.BfBatteryInfo
import com.soltavex.support.ble.protocol.meter.bf.BfControllerInfo
import com.soltavex.support.ble.protocol.meter.bf.BfIotBesstInfo
import com.soltavex.support.ble.protocol.meter.bf.BfIotCanInfo
import com.soltavex.support.ble.protocol.meter.bf.BfIotConfigInfo
import com.soltavex.support.ble.protocol.meter.bf.BfIotFunctionInfo
import com.soltavex.support.ble.protocol.meter.bf.BfIotStatusInfo
import com.soltavex.support.ble.protocol.meter.bf.BfMeterCommands
import com.soltavex.support.ble.protocol.meter.bf.BfMeterInfo
import com.soltavex.support.ble.protocol.meter.bf.BfPersonalizedInfo
import com.soltavex.support.ble.protocol.meter.bf.BfSensorInfo
import com.soltavex.support.ble.protocol.meter.bf.MetterResult
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult
import com.soltavex.support.ble.protocol.meter.model.MeterWriteResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.BaseSession
import com.soltavex.support.ble.session.SimpleSessionListener
import com.soltavex.support.ble.session.sub.MeterSession
import com.soltavex.support.ble.utils.BufferBuilder
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Holds one firmware load and one lock operation at a time. typeInfoList, firmwareInfoItemIndex,
 * meterSession and handlerDevice are overwritten by each new call, so overlapping loads or lock
 * requests share this state and replace each other's values.
 */
class ScooterViewModel : ViewModel() {
    /**
     * These three ride figures are overwritten from every report that handlerLockStatus accepts.
     */
    private var singleMileage = 0L
    private var maximumSpeed = 0
    private var averageSpeed = 0

    /**
     * Cursor into the label array of the section being built. Every getFirmwareInfoItem or
     * getFirmwareInfoItemWithValues call takes the label at this index and then increments it, and
     * each section builder resets it to 0. The order of a section's add calls must therefore match
     * the order of labels in that section's string array, or every later row gets the wrong name.
     */
    private var firmwareInfoItemIndex = 0
    /**
     * Both version fields are first assigned in getFirmwareVersion, and the version chain methods
     * below read them. Calling getControllerFirmwareVersion or a later step before
     * getFirmwareVersion throws UninitializedPropertyAccessException.
     */
    lateinit var firmwareVersionList: ArrayList<DeviceFirmwareVersionBean>
    lateinit var firmwareVersionType: Array<String>
    /**
     * typeInfoList, typeInfoMap and firmTypes are recreated by getFirmwareInfo and
     * getFirmwareInfoCach. The section builders append to typeInfoList and read firmTypes at
     * indices 0 to 7, so R.array.firmware_types needs at least eight entries.
     */
    lateinit var typeInfoList: ArrayList<DeviceFirmwareTypeInfo>
    lateinit var typeInfoMap: HashMap<Int, DeviceFirmwareTypeInfo>
    lateinit var firmTypes: Array<String>

    /**
     * Receives the whole typeInfoList at the end of a firmware load, from
     * getFirmwareInfo_Personalized_Value.
     */
    private val _getScooterFirmwareResult = MutableLiveData<MyResult<List<DeviceFirmwareTypeInfo>>>()
    val getScooterFirmwareResult: MutableLiveData<MyResult<List<DeviceFirmwareTypeInfo>>> = _getScooterFirmwareResult

    internal val _getScooterFirmwareVersionResult = MutableLiveData<MyResult<List<DeviceFirmwareVersionBean>>>()
    val getScooterFirmwareVersionResult: MutableLiveData<MyResult<List<DeviceFirmwareVersionBean>>> = _getScooterFirmwareVersionResult

    /**
     * writeDataResult carries only the meter's integer result code from a successful write.
     * writeDataResult2 carries the whole MeterWriteResult on success and an operation_failed error
     * on failure.
     */
    private val _writeDataResult = MutableLiveData<MetterResult<Int>>()
    val writeDataResult: MutableLiveData<MetterResult<Int>> = _writeDataResult
    private val _writeDataResult2 = MutableLiveData<MyResult<MeterWriteResult>>()
    val writeDataResult2: MutableLiveData<MyResult<MeterWriteResult>> = _writeDataResult2
    /**
     * Set by readDataFromMeter with the raw MeterReadResult, or with an operation_failed error on
     * any failure.
     */
    private val _readDataResult = MutableLiveData<MyResult<MeterReadResult>>()
    val readDataResult: MutableLiveData<MyResult<MeterReadResult>> = _readDataResult
    /**
     * Reassigned by every firmware, version, read, write and config call. The chained firmware and
     * version steps each use whatever session is stored when that step runs, not the one the chain
     * started with.
     */
    lateinit var meterSession: MeterSession
    private var mContext: Context? = null
    /**
     * handlerLockStatus and getFirmwareVersion record currentDevice. deviceBean names the cache
     * files and supplies the product type for the function-menu filter. It must be set by the
     * caller before loading firmware; otherwise caching is skipped and no filtering runs.
     */
    internal var currentDevice: DeviceBean? = null
    var deviceBean: DeviceBean? = null
    /**
     * Used as the server gateway for lock polling and uploads. It also acts as a switch in
     * getFirmwareInfo_Personalized_Value: when it is null, the unfiltered firmware list is
     * published at once.
     */
    var deviceViewModel: DeviceViewModel? = null
    internal var productType: String = ""
    internal var versionInfoList: ArrayList<VersionInfoBean> = ArrayList()

    /**
     * Activity used as the lifecycle owner for every temporary LiveData observer, and as the
     * source of resources and of the external files directory. It is lateinit, so it must be
     * assigned before any firmware call or Bluetooth lock command.
     */
    lateinit var appContext: AppCompatActivity

    /**
     * Tick counters for the two polling loops in mHandler; a loop ends once its counter passes 5.
     * Each counter is reset only in its networkAndBle entry method.
     */
    private var lockTimeout = 0
    private var unlockTimeout = 0

    /**
     * The two constants serve both as the Message.what codes for mHandler and as the unlockOrLock
     * selector passed to getLockInfo.
     */
    companion object {
        private const val TAG = "ScooterViewModel"
        /**
         * 开锁状态处理
         */
        private const val HANDLER_UNLOCK_STATUS = 0
        /**
         * 锁状态处理
         */
        private const val HANDLER_LOCK_STATUS = 1
    }

    /**
     * Reads the MAC stored under current_device, then the per-MAC flag '<mac>_is_it_mile'. When
     * that flag is true, getFirmwareInfoItem converts km and km_h rows to miles. The check follows
     * the globally stored current device, not deviceBean.
     */
    private fun isMi(): Boolean {
        var deviceMac = SpUtils.getStringNotSp("current_device")
        var boolean = SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", deviceMac))
        return boolean
    }

    /**
     * Device whose lock state is being polled. It is set by networkAndBleUnlock, networkAndBleLock
     * and their network helpers, and read by mHandler, getLockInfo and handlerStatus. The later !!
     * uses assume it is still set when a callback arrives.
     */
    private var handlerDevice: DeviceBean? = null

    /**
     * While true, handlerLockStatus drops every subscribed report before looking at its data.
     */
    var isUpgrading: Boolean = false

    /**
     * 移除所有定时器
     */
    private fun removeAllHandler() {
        // Clears any pending poll ticks of both kinds. A new lock or unlock then starts its poll
        // from scratch instead of running alongside an older one.
        mHandler.removeMessages(HANDLER_UNLOCK_STATUS)
        mHandler.removeMessages(HANDLER_UNLOCK_STATUS)
        mHandler.removeMessages(HANDLER_UNLOCK_STATUS)
        mHandler.removeMessages(HANDLER_LOCK_STATUS)
        mHandler.removeMessages(HANDLER_LOCK_STATUS)
        mHandler.removeMessages(HANDLER_LOCK_STATUS)
    }

    /**
     * Main-looper handler that polls lock state after a successful network command. Trace for an
     * unlock: the first tick arrives at once, sets unlockTimeout to 1, calls getLockInfo and
     * reschedules in 2000 ms. Ticks 2 to 5 do the same. Tick 6 sees 6 > 5 and dismisses the
     * dialog. So getLockInfo runs at most five times, and the dialog closes about 10 seconds after
     * the first tick, or earlier on the first tick that finds the success flag set.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HANDLER_UNLOCK_STATUS -> {
                    unlockTimeout++
                    val mac = handlerDevice?.mac ?: ""
                    // 通过网络开锁成功
                    val isUnlockSuccess =
                        SpUtils.getBooleanNotSp(String.format("%s_is_unlock_success", mac))
                    LogUtils.i("ScooterViewModel", "------------走了网络开锁----------   " + mac + "  isUnlockSuccess = " + isUnlockSuccess)
                    // The unlock flag is set to true by start(), which getLockInfo or
                    // handlerLockStatus may call between ticks. mContext must still be non-null
                    // here because of the !!.
                    if (isUnlockSuccess || unlockTimeout > 5) {
                        // 关闭对话框
                        RequestDialog.dismiss(mContext!!)
                    } else {
                        // Asks the server for the current status. If it reports the device open,
                        // start() sets the flag that ends this loop on the next tick.
                        getLockInfo(HANDLER_UNLOCK_STATUS);
                        // 2秒后循环查询状态
                        sendEmptyMessageDelayed(HANDLER_UNLOCK_STATUS, 2000)
                    }
                }

                // Mirror of the unlock branch. It uses lockTimeout and the '<mac>_is_lock_success'
                // flag, which end() sets.
                HANDLER_LOCK_STATUS -> {
                    lockTimeout++
                    val mac = handlerDevice?.mac ?: ""
                    // 通过网络关锁成功
                    val isLockSuccess =
                        SpUtils.getBooleanNotSp(String.format("%s_is_lock_success", mac))
                    LogUtils.i("ScooterViewModel", "-----------走了网络关锁-----------   " + mac + "  isLockSuccess = " + isLockSuccess + " ")
                    if (isLockSuccess || lockTimeout > 5) {
                        RequestDialog.dismiss(mContext!!)
                    } else {
                        getLockInfo(HANDLER_LOCK_STATUS);
                        sendEmptyMessageDelayed(HANDLER_LOCK_STATUS, 2000)
                    }
                }
            }
        }
    }

    /**
     * 获取锁状态
     */
    private fun getLockInfo(unlockOrLock: Int) {
        // Fetches the device record by MAC through deviceViewModel. Nothing happens if
        // deviceViewModel is null or the request fails; the poll then runs on until its counter
        // expires.
        deviceViewModel?.getInfoByMac(false, handlerDevice?.mac ?: "", object : OnResultListener<DeviceBean> {
            override fun onSuccess(result: DeviceBean) {
                when (unlockOrLock) {
                    HANDLER_UNLOCK_STATUS -> {
                        // For an unlock, server status '1' counts as open. start() is called only
                        // when the unlock flag is not already set, so repeated polls do not upload
                        // and post the event a second time.
                        if (result.status == "1") {
                            if (!SpUtils.getBooleanNotSp(
                                    String.format("%s_is_unlock_success", handlerDevice?.mac ?: "")
                                )
                            ) {
                                // handlerDevice is asserted non-null here. It is the device stored
                                // by the last networkAndBle call, so a newer call changes which
                                // device start() marks.
                                start(handlerDevice!!)
                            }
                        } else {
                            // 接口状态不符时，以本地记录的imei开关状态为准
                            val imeiVal = SpUtils.getStringNotSp(handlerDevice?.imei ?: "")
                            // The local fallback is a string stored with the device's IMEI as its
                            // key. Only 'open' triggers start() here; any other value, including a
                            // missing one, leaves the poll running.
                            if (imeiVal == "open") {
                                if (!SpUtils.getBooleanNotSp(
                                        String.format(
                                            "%s_is_unlock_success",
                                            handlerDevice?.mac ?: ""
                                        )
                                    )
                                ) {
                                    start(handlerDevice!!)
                                }
                            }
                        }

                    }

                    HANDLER_LOCK_STATUS -> {
                        // For a lock, server status '0' counts as closed. end() runs once, guarded
                        // by the lock flag.
                        if (result.status == "0") {
                            if (!SpUtils.getBooleanNotSp(
                                    String.format("%s_is_lock_success", handlerDevice?.mac ?: "")
                                )
                            ) {
                                end(handlerDevice!!)
                            }
                        } else {
                            // 接口状态不符时，以本地记录的imei开关状态为准
                            val imeiVal = SpUtils.getStringNotSp(handlerDevice?.imei ?: "")
                            // In the lock branch, only the locally stored value 'close' triggers
                            // end().
                            if (imeiVal == "close") {
                                if (!SpUtils.getBooleanNotSp(
                                        String.format(
                                            "%s_is_lock_success",
                                            handlerDevice?.mac ?: ""
                                        )
                                    )
                                ) {
                                    end(handlerDevice!!)
                                }
                            }
                        }

                    }
                }

            }

            override fun onError(id: Int, e: Throwable?) {
            }
        })
    }

    /**
     * Unlocks through two paths at once. The server request, on success, starts the poll. The
     * Bluetooth path reads the meter and sends the unlock command if it is closed. An existing
     * connected session is used directly; otherwise DeviceManager connects with the device
     * password and typeKey and runs the same check in onReady. The resulting open state reaches
     * start() through getLockInfo on a later tick, or through handlerLockStatus if its
     * subscription is active.
     */
    fun networkAndBleUnlock(context: Context, viewModel: DeviceViewModel, device: DeviceBean) {
        // 重置解锁器
        unlockTimeout = 0
        mContext = context
        deviceViewModel = viewModel
        handlerDevice = device
        // 移除所有handler
        removeAllHandler()

        //网络和蓝牙同时开锁开锁
        networkUnlock(context, viewModel, device)
        // A session counts only if it exists and reports isConnect. A disconnected session falls
        // through to a fresh connect.
        var session: ISession? = DeviceManager.getSession(device.mac)
        if (session != null && session.isConnect) {
            handlerStatus(session, 1)
            LogUtils.i("ScooterViewModel", "---------------------------   执行了已连接蓝牙开锁 2222")
        } else {
            DeviceManager.connect(
                device.mac, device.password,
                (device.typeKey ?: ""),
                object : SimpleSessionListener() {
                    override fun onReady() {
                        // The session is fetched again after connection and asserted non-null.
                        // Type 1 passed to handlerStatus means unlock.
                        handlerStatus(DeviceManager.getSession(device.mac)!!, 1)
                        LogUtils.i("ScooterViewModel", "---------------------------   执行了连接蓝牙开锁 1111")
                    }
                })
        }
    }

    /**
     * 网络和蓝牙关锁
     * @param context Context
     */
    fun networkAndBleLock(context: Context, viewModel: DeviceViewModel, device: DeviceBean) {
        // 重置解锁器
        lockTimeout = 0
        // Lock counterpart of networkAndBleUnlock. It resets lockTimeout, clears both polls, sends
        // the network lock and runs handlerStatus with type 2 over an existing or newly connected
        // Bluetooth session.
        mContext = context
        deviceViewModel = viewModel
        handlerDevice = device
        // 移除所有handler
        removeAllHandler()

        //网络和蓝牙同时关锁
        networkLock(context, viewModel, device)
        var session: ISession? = DeviceManager.getSession(device.mac)
        if (session != null && session.isConnect) {
            handlerStatus(session, 2)
            LogUtils.i("ScooterViewModel", "---------------------------   执行了已连接蓝牙关锁 2222")
        } else {
            DeviceManager.connect(
                device.mac, device.password,
                device.typeKey ?: "",
                object : SimpleSessionListener() {
                        override fun onReady() {
                            handlerStatus(DeviceManager.getSession(device.mac) !!, 2)
                            LogUtils.i("ScooterViewModel", "---------------------------   执行了连接蓝牙关锁 1111")
                        }
                    })
        }
    }

    /**
     * 处理连接蓝牙逻辑
     * @param session
     * @param type 1开锁，2关锁
     */
    private fun handlerStatus(session: ISession, type: Int) {
        // Reads 11 bytes from table 16 starting at address 4 and parses them in order: u16 sign at
        // 4, u16 power at 6, six speed-sensor bytes shown as hex at 8 to 13, and the u8 lock byte
        // at 14. The sizes add up as 2 + 2 + 6 + 1 = 11. The addresses match those the IOT
        // function section gives the same fields, so the reads must stay in this order.
        session.call(
            CommandManager.getMeterCommands().meterRead(
                16,
                4,
                11
            )
        )
            .enqueue(object : SessionCallback<MeterReadResult> {
                override fun onSuccess(
                    call: ISessionCall<MeterReadResult>,
                    data: IResp<MeterReadResult>
                ) {
                    val iotFunctionInfo = BfIotFunctionInfo()
                    val meterReadResult = data.result
                    if (meterReadResult != null) {
                        val converter2 = BufferConverter2(meterReadResult.data)

                        iotFunctionInfo.sign = converter2.u16
                        iotFunctionInfo.power = converter2.u16
                        iotFunctionInfo.speedSenser = HexString.valueOf(converter2.getBytes(6))
                        iotFunctionInfo.lockStatus = converter2.u8

                        // 当前锁状态 0:表示关锁 1:表示开锁
                        val lockStatus = iotFunctionInfo.lockStatus == 1
                        val mac = handlerDevice?.mac ?: ""
                        // The raw lock byte is stored per MAC under '<mac>_lock_status'.
                        // handlerLockStatus compares each incoming report against this stored
                        // value.
                        SpUtils.putNotSp(String.format("%s_lock_status", mac), iotFunctionInfo.lockStatus)
                        Log.d(TAG, "--------------蓝牙锁状态-----------lockStatus:" + iotFunctionInfo.lockStatus)
                        // Unlock request on an open lock: only logs. Lock request on an open lock:
                        // sends lock(). Unlock request on a closed lock: sends unlock(). Lock
                        // request on a closed lock: calls end() unless the lock flag is already
                        // set, which stops the lock poll on its next tick.
                        if (lockStatus) {
                            if (type == 1) {
                                LogUtils.i("ScooterViewModel", "----------------------  锁已开启")
                            } else {
                                lock(session)
                            }
                        } else {
                            if (type == 1) {
                                unlock(session)
                            } else {
                                // 关锁成功
                                val isLockSuccess = SpUtils.getBooleanNotSp(
                                    String.format(
                                        "%s_is_lock_success",
                                        handlerDevice?.mac ?: ""
                                    )
                                )
                                if (!isLockSuccess) {
                                    end(handlerDevice!!)
                                }

                                LogUtils.i("ScooterViewModel", "----------------------  锁已关闭")
                            }
                        }
                    }
                }

                // A failed read sends no Bluetooth command, which leaves the outcome to the
                // network poll and its tick limit.
                override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                    e.message
                }
            })
    }

    /**
     *
     * 网络  关锁
     * @param context
     * @param viewModel
     * @param device
     */
    private fun networkLock(context: Context, viewModel: DeviceViewModel, device: DeviceBean) {
        // Stores the same shared state as the public entry point, so it also works when called on
        // its own. The poll starts only when the server accepts the lock. A server error shows no
        // dialog and starts no poll, leaving only the Bluetooth path.
        mContext = context
        deviceViewModel = viewModel
        handlerDevice = device
        viewModel.networkLock(device.imei ?: "", object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {

                //点击关锁后，轮询查询接口的结果
                RequestDialog.show(context)
                // sendEmptyMessage delivers the first tick as soon as the main looper handles it;
                // later ticks are 2000 ms apart.
                mHandler.sendEmptyMessage(HANDLER_LOCK_STATUS)
            }

            override fun onError(id: Int, e: Throwable?) {

            }
        })
    }

    /**
     * 网络 开锁
     * @param context
     * @param device DeviceBean
     */
    private fun networkUnlock(context: Context, viewModel: DeviceViewModel, device: DeviceBean) {
        // Unlock twin of networkLock. On success it shows the request dialog and starts the
        // HANDLER_UNLOCK_STATUS poll; on error nothing is shown and no poll runs.
        mContext = context
        deviceViewModel = viewModel
        handlerDevice = device
        viewModel.networkUnlock(device.imei ?: "", "1", object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                RequestDialog.show(context)
                mHandler.sendEmptyMessage(HANDLER_UNLOCK_STATUS)
            }

            override fun onError(id: Int, e: Throwable?) {

            }
        })
    }


    /**
     * 解锁
     *
     * @param session
     */
    private fun unlock(session: ISession) {
        // Returns silently for sessions that are not BaseSession, then casts to MeterSession for
        // BfMeterCommands. The result LiveData is observed with appContext as lifecycle owner, so
        // UnlockObserver receives the result only while that activity is active.
        if (session !is BaseSession) {
            return
        }
        LogUtils.d(TAG, "仪表开锁")
        val metterUnlockLiveData = MutableLiveData<MetterResult<Int>>()
        val unlockObserver = UnlockObserver

        metterUnlockLiveData.observe(appContext, unlockObserver)
        val meterCommands = BfMeterCommands(session as MeterSession)
        meterCommands.unlock(metterUnlockLiveData)
    }

    /**
     * 关锁
     */
    private fun lock(session: ISession) {
        // Same pattern as unlock: sends the lock command, with LockObserver attached to the result
        // LiveData.
        if (session !is BaseSession) {
            return
        }
        LogUtils.d(TAG, "仪表关锁")
        val metterLockLiveData = MutableLiveData<MetterResult<Int>>()

        metterLockLiveData.observe(appContext, LockObserver)
        val meterCommands = BfMeterCommands(session as MeterSession)
        meterCommands.lock(metterLockLiveData)
    }

    /**
     * 配置码表
     *
     * @param session
     * @param light
     * @param speedMode
     */
    fun setScooterConfig(session: ISession, light: Int, speedMode: Int, sportModel: Int) {
        LogUtils.d(TAG, "setScooterConfig,light:" + light + ",speedMode:" + speedMode)
        // Any session other than a MeterSession is ignored, with no write and no result posted.
        if (session !is MeterSession) {
            return
        }
        var bytes: ByteArray
        var datatable: Int
        var dataAddress: Int
        // Each call writes only one value, chosen in this order: light, then sport mode, then
        // speed mode. Pass 0 for both light and sportModel to reach speed mode. Light and sport
        // mode are sent one down, so light 1 writes 0 and light 2 writes 1, and sportModel 1
        // writes mode 0 (eco). All three go to table 165, at
        // addresses 166, 162 and 164. These are the addresses the meter display uses for light,
        // sport mode and current gear.
        if (light > 0) {
            bytes = BufferBuilder().putS8(light - 1).buffer()
            datatable = 165
            dataAddress = 166
        } else if (sportModel > 0) {
            bytes = BufferBuilder().putS8(sportModel - 1).buffer()
            datatable = 165
            dataAddress = 162
        } else {
            bytes = BufferBuilder().putS8(speedMode).buffer()
            datatable = 165
            dataAddress = 164
        }
        meterSession = session
        // The outcome arrives on writeDataResult and writeDataResult2, not as a return value.
        writeDataToMeter(
            session,
            datatable, dataAddress, bytes
        )

    }

    /**
     * 处理锁状态
     */
    fun handlerLockStatus(context: Context, device: DeviceBean, viewModel: DeviceViewModel) {
        // Subscribes to reports on the session stored for this MAC; nothing happens when there is
        // no session. Each report that passes the filter updates the ride figures, reconciles the
        // stored lock state with the reported one, and posts event 48 with the parsed status.
        mContext = context
        deviceViewModel = viewModel
        currentDevice = device
        var session: ISession? = DeviceManager.getSession(device.mac)
        if (session != null) {
            // Uses subscribe with a NotifyCallback instead of the enqueue used by the other reads,
            // and the callback filters each incoming result itself.
            session.call(
                CommandManager.getMeterCommands().meterRead(
                    16,
                    1,
                    39
                )
            )?.subscribe(object : NotifyCallback<MeterReadResult> {
                override fun onSuccess(
                    call: ISessionCall<MeterReadResult>,
                    data: IResp<MeterReadResult>
                ) {
                    // Checked before the result is read, so reports that arrive during an upgrade
                    // also leave the stored lock state untouched.
                    if (isUpgrading) {
                        LogUtils.d(TAG, "升级中，不处理订阅消息")
                        return
                    }
                    val result = data.result
                    LogUtils.d(TAG, "走了设备上报数据 " + ((result != null) && result.data.size > 2))
                    // Only results with cmd 1, command 6 and more than two data bytes are parsed
                    // as BfIotStatusInfo; all other notifications are ignored.
                    if (result != null && result.cmd == 1 && result.command == 6 && result.data.size > 2
                    ) {
                        val baseInfo = BfIotStatusInfo()
                        baseInfo.buffer = result.data

                        // The ride figures from each accepted report replace the previous ones.
                        singleMileage = baseInfo.singleMileage
                        maximumSpeed = baseInfo.rideMaxSpeed
                        averageSpeed = baseInfo.rideAverageSpeed

                        // Compared with the value last stored by handlerStatus, start(), end() or
                        // an earlier report. The same state reported again does nothing beyond the
                        // event post below.
                        val currentLockStatus = SpUtils.getIntNotSp(
                            String.format(
                                "%s_lock_status",
                                device.mac
                            )
                        )
                        Log.d(
                            TAG, "-------------111111111111------------currentLockStatus:" +
                                    currentLockStatus + ",lockStatus:" + baseInfo.lockStatus + " mac = " + device.mac
                        )

                        if (currentLockStatus != baseInfo.lockStatus) { // 锁状态不相同才处理
                            // 修改锁状态
                            val mac = device.mac ?: ""
                            SpUtils.putNotSp(String.format("%s_lock_status", mac), baseInfo.lockStatus)
                            // For a change to open: if the unlock flag is not yet set, start()
                            // sets both flags, uploads '1' and posts the open event; if the flag
                            // is already set, only the upload is repeated. The closed branch
                            // mirrors this with end() and '2'. Any other lockStatus value only
                            // updates the stored status.
                            if (baseInfo.lockStatus == 1) { // 解锁（开启）
                                LogUtils.i("ScooterViewModel", "-----------调起开锁成功----------  mac = " + device.mac + " ")
                                val isUnlockSuccess = SpUtils.getBooleanNotSp(
                                    String.format(
                                        "%s_is_unlock_success",
                                        device.mac ?: ""
                                    )
                                )
                                if (!isUnlockSuccess) {
                                    start(device)
                                } else {
                                    viewModel.uploadBleUnlockAndLock(device.id ?: "","1", "")
                                }
                            } else if (baseInfo.lockStatus == 0) { // 关锁
                                LogUtils.i("ScooterViewModel", "-----------调起关锁成功----------  mac = " + device.mac + " ")
                                val isLockSuccess = SpUtils.getBooleanNotSp(
                                    String.format(
                                        "%s_is_lock_success",
                                        device.mac ?: ""
                                    )
                                )
                                if (!isLockSuccess) {
                                    end(device)
                                } else {
                                    viewModel.uploadBleUnlockAndLock(device.id ?: "","2", "")
                                }
                            }


                        }
                        // Posted for every accepted report, whether or not the lock state changed.
                        BusUtils.post(CommonEvent(48, LockStatusBean(device, baseInfo)))

                    }
                }
            })
        }

    }

    /**
     * 开锁
     * @param device DeviceBean
     */
    private fun start(device:  DeviceBean) {
        // Marks the device unlocked: the unlock flag becomes true and the lock flag false, so
        // after start() or end() exactly one of the pair is set. The stored lock status is set to
        // 1 only when Bluetooth is not connected; with a connection, handlerStatus and
        // handlerLockStatus keep it from the meter. It then uploads '1' through deviceViewModel
        // when that is set, and posts event 11 with true.
        SpUtils.putNotSp(String.format("%s_is_unlock_success",  device.mac ?: ""), true)
        SpUtils.putNotSp(String.format("%s_is_lock_success",  device.mac ?: ""), false)
        val isConnect = DeviceManager.isConnect(device.mac)
        if (!isConnect) {
            SpUtils.putNotSp(String.format("%s_lock_status", device.mac ?: ""), 1)
        }
        LogUtils.i("ScooterViewModel", "-----------处理开锁-----------   " +  (device.mac ?: ""))
        deviceViewModel?.uploadBleUnlockAndLock(device.id ?: "","1", "")
        BusUtils.post(CommonEvent(11, DeviceStatusBean(device, true)))
    }

    /**
     * 关锁
     * @param device DeviceBean
     */
    private fun end(device:  DeviceBean) {
        // Opposite of start(): sets the lock flag true and the unlock flag false, stores status 0
        // when not connected, uploads '2' and posts event 11 with false.
        SpUtils.putNotSp(String.format("%s_is_unlock_success",  device.mac ?: ""), false)
        SpUtils.putNotSp(String.format("%s_is_lock_success",  device.mac ?: ""), true)
        val isConnect = DeviceManager.isConnect(device.mac)
        if (!isConnect) {
            SpUtils.putNotSp(String.format("%s_lock_status", device.mac ?: ""), 0)
        }
        LogUtils.i("ScooterViewModel", "-----------处理关锁-----------   " + (device.mac ?: ""))
        deviceViewModel?.uploadBleUnlockAndLock(device.id ?: "","2", "")
        BusUtils.post(CommonEvent(11, DeviceStatusBean(device, false)))
    }

    /**
     * 获取缓存固件信息
     */
    fun getFirmwareInfoCach() {
        // Rebuilds the firmware sections from cached files without touching the meter, in the same
        // order as the live chain: config 16 merged with Besst 168, then function 161, CAN 162,
        // controller 163, battery 164, meter 165, sensor 167 and personalized 169. It starts from
        // fresh lists, so each call replaces the previous result. Reaching the personalized
        // section publishes the list, just as the live chain does.
        typeInfoList = ArrayList<DeviceFirmwareTypeInfo>()
        typeInfoMap = HashMap<Int, DeviceFirmwareTypeInfo>()
        // The section label arrays and type names come from appContext resources, so appContext
        // must be set before this call.
        firmTypes = appContext.resources.getStringArray(R.array.firmware_types)

        LogUtils.d(TAG, "获取固件信息缓存")
        val bffIotConfigInfoBytes = getDeviceConfigInCach(16)
        // getDeviceConfigInCach returns an empty array rather than null when no file exists. Each
        // nested block is therefore entered, and its parser is handed whatever bytes were cached,
        // possibly none.
        if (bffIotConfigInfoBytes != null) {
            val iotConfigInfo = BfIotConfigInfo()
            iotConfigInfo.buffer = bffIotConfigInfoBytes

            //使用蓝牙协议获取到缓存的BESST信息
            val iotBesstInfoBytes = getDeviceConfigInCach(168)
            if (iotBesstInfoBytes != null) {
                //灌入蓝牙协议的缓存数据
                val iotBesstInfo = BfIotBesstInfo()
                iotBesstInfo.buffer = iotBesstInfoBytes

                //如果硬件版本有值，就将蓝牙协议获取的基本信息，如model，软硬件版本号，sn灌入
                if(!TextUtils.isEmpty(iotBesstInfo.hardVersion)) {
                    //灌入蓝牙协议信息
                    iotConfigInfo.hardVersion = iotBesstInfo.hardVersion
                    iotConfigInfo.softVersion = iotBesstInfo.softVersion
                    iotConfigInfo.model = iotBesstInfo.model
                    iotConfigInfo.sn = iotBesstInfo.sn
                }
            }

            //拼装数据
            getFirmwareInfo_Iot_Config_Value(iotConfigInfo)

            // 获取IOT功能信息
            val bffIotFunctionInfoBytes = getDeviceConfigInCach(161)
            if (bffIotFunctionInfoBytes !=null ) {
                val iotFunctionInfo = BfIotFunctionInfo()
                iotFunctionInfo.buffer = bffIotFunctionInfoBytes
                //拼装数据
                getFirmwareInfo_Iot_Function_Value(iotFunctionInfo)

                // 获取CAN信息
                val bfIotCanInfoBytes = getDeviceConfigInCach(162)
                if (bfIotCanInfoBytes != null) {
                    val iotCanInfo = BfIotCanInfo()
                    iotCanInfo.buffer = bfIotCanInfoBytes
                    //拼装数据
                    getFirmwareInfo_Iot_Can_Value(iotCanInfo)

                    // 获取控制器信息
                    val bfControllerInfoBytes = getDeviceConfigInCach(163)
                    if (bfControllerInfoBytes != null) {
                        val controllerInfo = BfControllerInfo()
                        controllerInfo.buffer = bfControllerInfoBytes
                        //拼装数据
                        getFirmwareInfo_Controler_Value(controllerInfo)
                        // 获取电池信息
                        val bfBatteryInfoBytes = getDeviceConfigInCach(164)
                        if (bfBatteryInfoBytes != null) {
                            val batteryInfo = BfBatteryInfo()
                            batteryInfo.buffer = bfBatteryInfoBytes
                            //拼装数据
                            getFirmwareInfo_Battery_Value(batteryInfo)
                            // 获取仪表信息
                            val bfMeterInfoBytes = getDeviceConfigInCach(165)
                            if (bfMeterInfoBytes != null) {
                                val meterInfo = BfMeterInfo()
                                meterInfo.buffer = bfMeterInfoBytes
                                //拼装数据
                                getFirmwareInfo_Metter_Value(meterInfo)
                                // 获取传感器信息
                                val bfSensorInfoBytes = getDeviceConfigInCach(167)
                                if (bfSensorInfoBytes != null) {
                                    val sensorInfo = BfSensorInfo()
                                    sensorInfo.buffer = bfSensorInfoBytes
                                    //拼装数据
                                    getFirmwareInfo_Sensor_Value(sensorInfo)
                                    // 获取控制器个性化配置
                                    val bfPersonalizedInfoBytes = getDeviceConfigInCach(169)
                                    if (bfPersonalizedInfoBytes != null) {
                                        val personalizedInfo = BfPersonalizedInfo()
                                        personalizedInfo.buffer = bfPersonalizedInfoBytes
                                        //拼装数据
                                        getFirmwareInfo_Personalized_Value(personalizedInfo)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the live firmware chain. Each step reads one table through BfMeterCommands into a
     * fresh LiveData observed on appContext, builds its section, caches the raw bytes and calls
     * the next step, on error as well as on success. A failed table therefore shows default values
     * and the chain continues. Order: Besst, config, function, CAN, controller, battery, meter,
     * sensor, personalized. Because LiveData delivers only to owners that are at least started, a
     * backgrounded activity holds the chain until it returns.
     */
    fun getFirmwareInfo(session: ISession) {
        if (session !is MeterSession) {
            return
        }
        meterSession = session

        typeInfoList = ArrayList<DeviceFirmwareTypeInfo>()
        typeInfoMap = HashMap<Int, DeviceFirmwareTypeInfo>()
        firmTypes = appContext.resources.getStringArray(R.array.firmware_types)

        LogUtils.d(TAG, "获取固件信息 IOT配置信息")
        val liveData = MutableLiveData<MetterResult<BfIotBesstInfo>>()
        val observer = object : Observer<MetterResult<BfIotBesstInfo>> {
            override fun onChanged(metterResult: MetterResult<BfIotBesstInfo>) {
                // The Besst result is never shown on its own; it only feeds the config step. On
                // error, a newly constructed BfIotBesstInfo is passed instead, and the chain still
                // continues.
                val result = metterResult.success
                if (result != null) {
                    getFirmwareInfo_IotConfigInfo(result!!)
                    // Cached as table 168, which getFirmwareInfoCach reads back for the same
                    // merge.
                    saveDeviceConfigInCach(
                        168,
                        result!!.data
                    )
                    LogUtils.d(TAG, "获取Iot Besst信息，成功，" + result!!.toString())
                }
                if (metterResult.error != null) {
                    getFirmwareInfo_IotConfigInfo(BfIotBesstInfo())
                    LogUtils.d(TAG, "获取Iot Besst信息，失败")
                }
            }
        }
        liveData.observe(appContext, observer)
        BfMeterCommands(meterSession).getIotBesstInfo(liveData)
    }

    /**
     * Reads the config table. When the Besst data has a non-empty hardware version, it overwrites
     * hardVersion, softVersion, model and sn with the Besst values before the section is built and
     * cached under table 16.
     */
    private fun getFirmwareInfo_IotConfigInfo(infoBe: BfIotBesstInfo) {
        // 获取IOT配置信息
        val liveData = MutableLiveData<MetterResult<BfIotConfigInfo>>()
        val observer = object : Observer<MetterResult<BfIotConfigInfo>> {
            override fun onChanged(metterResult: MetterResult<BfIotConfigInfo>) {
                val result = metterResult.success
                if (result != null) {
                    //使用Besst数据
                    if(!TextUtils.isEmpty(infoBe.hardVersion)) {
                        result.hardVersion =  infoBe.hardVersion
                        result.softVersion =  infoBe.softVersion
                        result.model =  infoBe.model
                        result.sn =  infoBe.sn
                    }

                    getFirmwareInfo_Iot_Config_Value(result!!)
                    saveDeviceConfigInCach(
                        16,
                        result!!.data
                    )
                    LogUtils.d(TAG, "获取固件信息 IOT配置信息，成功，" + result!!.toString())
                    getFirmwareInfo_IotFunction()
                }
                // On error, a blank config carries only the Besst fields and is cached only when
                // those exist. A later cached rebuild therefore still shows the Besst versions.
                if (metterResult.error != null) {
                    val config = BfIotConfigInfo()
                    //使用Besst数据
                    if(!TextUtils.isEmpty(infoBe.hardVersion)) {
                        config.hardVersion =  infoBe.hardVersion
                        config.softVersion =  infoBe.softVersion
                        config.model =  infoBe.model
                        config.sn =  infoBe.sn
                        saveDeviceConfigInCach(
                            16,
                            config.data
                        )
                    }
                    getFirmwareInfo_Iot_Config_Value(config)
                    LogUtils.d(TAG, "获取固件信息 IOT配置信息，失败")
                    getFirmwareInfo_IotFunction()
                }
            }
        }
        liveData.observe(appContext, observer)
        BfMeterCommands(meterSession).getIotConfigInfo(liveData)
    }

    /**
     * Reads <external files dir>/RideData/<mac>_<table>_data.conf, for example <mac>_165_data.conf
     * for the meter. Returns the file's bytes, or an empty array when deviceBean is null, the file
     * is missing or reading throws IOException. The file is read twice: once for the hex log line
     * and once for the returned value.
     */
    private fun getDeviceConfigInCach(tableAddress: Int): ByteArray {
        var mCurrentBytes = ByteArray(0)
        try {
            deviceBean?.let {device->
                val directory = appContext.getExternalFilesDir("RideData")
                val file = File(directory, device.mac + "_" + tableAddress + "_data.conf")
                println("读取${tableAddress}表缓存信息")
                if (file.exists()) {
                    println("读取内容")
                    println(HexString.valueOf(file.readBytes()))
                    return file.readBytes()
                }
            }
        }catch(e: IOException){
            e.printStackTrace()
        }
        return mCurrentBytes
    }

    /**
     * Skips empty or all-zero buffers, because only those give an unsigned byte sum of 0. Masking
     * with 0xFF makes a byte of -1 count as 255, so negative bytes cannot cancel positive ones:
     * [0, 0] is dropped, while [0, 1] or [1, -1] is written. Any existing file is deleted, and
     * RandomAccessFile in 'rwd' mode creates it anew with content writes done synchronously. Does
     * nothing when deviceBean is null; an IOException is printed, not rethrown.
     */
    private fun saveDeviceConfigInCach(tableAddress: Int, bytes: ByteArray) {
        //确认数据有效性
        var checkSum = 0
        for (byte in bytes) {
            checkSum += (byte.toInt() and 0xFF)
        }
        if (checkSum == 0) {
            return
        }

        try {
            deviceBean?.let {config->
                val directory = appContext.getExternalFilesDir("RideData")
                val file = File(directory, config.mac + "_" + tableAddress + "_data.conf")
                if (file.exists()) {
                    file.delete()
                }else {
                    file.createNewFile()
                }
                val randomFile = RandomAccessFile(file, "rwd")
                randomFile.write(bytes)
                randomFile.close()
            }
        }catch(e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds section type 0, tagged table 161, from a BfIotConfigInfo. The first six rows are
     * read-only, at addresses 0, 4, 8, 12, 24 and 44. The next six are writeType 4 text fields,
     * and each maxLength equals the span to the next address: server 59 + 64 = 123 (port), 123 + 8
     * = 131 (APN), then 163, 195 and 227 in steps of 32, with the BLE name limited to 16.
     */
    private fun getFirmwareInfo_Iot_Config_Value(bfIotConfigInfo: BfIotConfigInfo) {
        LogUtils.d(TAG, "IOT配置信息:" + bfIotConfigInfo.toStringCn())
        val mStringArray = appContext.resources.getStringArray(R.array.firmware_iot_config_items)
        val deviceFirmwareTypeInfo = DeviceFirmwareTypeInfo()
        deviceFirmwareTypeInfo.bfIotConfigInfo = bfIotConfigInfo
        deviceFirmwareTypeInfo.type = 0
        // This table value is what the function-menu filter in getFirmwareInfo_Personalized_Value
        // compares with each menu entry's hexadecimal infoAddr. A menu entry with infoAddr 'A1'
        // selects rows of this section.
        deviceFirmwareTypeInfo.table = 161
        deviceFirmwareTypeInfo.typeName = firmTypes[0]

        // Reset so that the first row takes label 0 of firmware_iot_config_items.
        firmwareInfoItemIndex = 0

        // stringToIntString's output is assigned back onto the object, so this BfIotConfigInfo,
        // also held in deviceFirmwareTypeInfo, carries the rewritten version text afterwards.
        bfIotConfigInfo.hardVersion = PublicUtils.stringToIntString(bfIotConfigInfo.hardVersion)
        bfIotConfigInfo.softVersion = PublicUtils.stringToIntString(bfIotConfigInfo.softVersion)
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfIotConfigInfo.hardVersion,
                161,
                0
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfIotConfigInfo.softVersion,
                161,
                4
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfIotConfigInfo.model,
                161,
                8
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfIotConfigInfo.sn,
                161,
                12
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfIotConfigInfo.iccid,
                161,
                24
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfIotConfigInfo.imei,
                161,
                44
            )
        )


        // The Int after writeType selects the maxLength overload of getFirmwareInfoItem. The empty
        // string means no unit. Table and address are passed as text and parsed back to Int.
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfIotConfigInfo.server,
                4,
                64,
                "",
                161.toString(),
                59.toString()
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfIotConfigInfo.port.toString(),
                4,
                8,
                "",
                161.toString(),
                123.toString()
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfIotConfigInfo.apn,
                4,
                32,
                "",
                161.toString(),
                131.toString()
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfIotConfigInfo.apnUser,
                4,
                32,
                "",
                161.toString(),
                163.toString()
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfIotConfigInfo.apnPassword,
                4,
                32,
                "",
                161.toString(),
                195.toString()
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfIotConfigInfo.bleName,
                4,
                16,
                "",
                161.toString(),
                227.toString()
            )
        )

        addTypeInfoList(deviceFirmwareTypeInfo)
    }

    /**
     * Sections are appended in the order the chain completes, so typeInfoList follows the call
     * order of the chain.
     */
    private fun addTypeInfoList(deviceFirmwareTypeInfo: DeviceFirmwareTypeInfo) {
        typeInfoList.add(deviceFirmwareTypeInfo)
    }

    /**
     * Reads the function table, shows it as section type 1 and caches it under 161, then moves on
     * to the CAN step whether the read succeeded or not.
     */
    private fun getFirmwareInfo_IotFunction() {
        // 获取IOT功能信息
        val liveData = MutableLiveData<MetterResult<BfIotFunctionInfo>>()
        val observer = object : Observer<MetterResult<BfIotFunctionInfo>> {
            override fun onChanged(metterResult: MetterResult<BfIotFunctionInfo>) {
                val result = metterResult.success
                if (result != null) {
                    getFirmwareInfo_Iot_Function_Value(result!!)
                    saveDeviceConfigInCach(
                        161,
                        result!!.data
                    )
                    LogUtils.d(TAG, "获取固件信息 IOT功能信息，成功，" + result!!.toStringCn())
                    getFirmwareInfo_IotCan()
                }
                if (metterResult.error != null) {
                    getFirmwareInfo_Iot_Function_Value(BfIotFunctionInfo())
                    LogUtils.d(TAG, "获取固件信息 IOT功能信息，失败}")
                    getFirmwareInfo_IotCan()
                }
            }
        }
        liveData.observe(appContext, observer)
        BfMeterCommands(meterSession).getIotFunctionInfo(liveData)
    }

    /**
     * Section type 1, tagged table 16; each row carries its own table and address where they are
     * given. Rows built with the plain overload and only a unit, such as backup power, get no
     * table or address. The timestamp row gets neither unit nor address.
     */
    private fun getFirmwareInfo_Iot_Function_Value(bfBfIotFunctionInfo: BfIotFunctionInfo) {
        val mStringArray = appContext.resources.getStringArray(R.array.firmware_iot_function_items)
        LogUtils.d(TAG, "IOT功能信息:" + bfBfIotFunctionInfo.toStringCn())

        val deviceFirmwareTypeInfo = DeviceFirmwareTypeInfo()
        deviceFirmwareTypeInfo.bfIotFunctionInfo = bfBfIotFunctionInfo
        deviceFirmwareTypeInfo.type = 1
        // Table 16 is the value the function-menu filter matches; a menu entry with infoAddr '10'
        // selects this section.
        deviceFirmwareTypeInfo.table = 16
        deviceFirmwareTypeInfo.typeName = firmTypes[1]
        firmwareInfoItemIndex = 0

        // The first four rows follow the byte layout handlerStatus parses: sign at 4, power at 6,
        // the six speed-sensor bytes at 8, and lock status at 14.
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBfIotFunctionInfo.sign.toString(),
                0,
                "",
                16.toString(),
                4.toString()
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBfIotFunctionInfo.power.toString(),
                0,
                "time_percent_unit",
                16.toString(),
                6.toString()
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBfIotFunctionInfo.speedSenser.toString(),
                0,
                "",
                16.toString(),
                8.toString()
            )
        )
        // With writeType 1 the raw integer is shown, and the lock_status array is never read.
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "lock_status",
                bfBfIotFunctionInfo.lockStatus,
                1,
                16,
                14
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBfIotFunctionInfo.backupPower.toString(),
                0,
                "time_percent_unit"
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.backupCharge,
                1,
                16,
                50
            )
        )
        // Spinner row (writeType 2) with maxValue '3', so valueOptions become '1', '2' and '3'.
        // valueIndex is set to the raw vibration level itself.
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBfIotFunctionInfo.vibrationLevel.toString(),
                2,
                "",
                16.toString(),
                51.toString(),
                "3"
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.voiceStatus,
                1,
                16,
                52
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBfIotFunctionInfo.voiceLevel.toString(),
                2,
                "",
                16.toString(),
                57.toString(),
                "5"
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.moveAlarm,
                1,
                16,
                58
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.fallAlarm,
                1,
                16,
                59
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.removeAlarm,
                1,
                16,
                60
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.lowPowerAlarm,
                1,
                16,
                61
            )
        )
        // The timestamp is formatted by s2Date with the pattern yyyy-MM-dd HH:mm. No unit, table
        // or address is attached.
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                CalendarUtils.s2Date(bfBfIotFunctionInfo.timestamp, "yyyy-MM-dd HH:mm"),
                0
            )
        )
        // Timezone seconds divided by 3600 give the hour offset. Only values above 0 get a '+', so
        // a zero offset shows no sign and negative offsets keep their own minus. This is an
        // editable text row: writeType 3, maxLength 4, table 16, address 66.
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                "GMT " + (if (bfBfIotFunctionInfo.timezone > 0) "+" + bfBfIotFunctionInfo.timezone/3600
                else (bfBfIotFunctionInfo.timezone/3600).toString()),
                3,
                4,
                "",
                16.toString(),
                66.toString()
            )
        ) //负数不显示+
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBfIotFunctionInfo.gpsInterval.toString(),
                3,
                2,
                "",
                16.toString(),
                80.toString()
            )
        )
        // writeType 2 looks the label up in gps_location_type. An out-of-range value shows
        // 'UnKnown' but is still kept as valueIndex.
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "gps_location_type",
                bfBfIotFunctionInfo.gpsType,
                2,
                16,
                82
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.wifiLocation,
                1,
                16,
                83
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.transportModel,
                1,
                16,
                84
            )
        )
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.v36_charge,
                1,
                16,
                85
            )
        )

        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.ble_log,
                1,
                16,
                86
            )
        )

        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.ride_route,
                1,
                16,
                87
            )
        )

        // The Int 1 after writeType 0 is the maxLength, not a table. The row is read-only and
        // shown in minutes at 16/88.
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBfIotFunctionInfo.sleep_time.toString(),
                0,
                1,
                "time_minutes_unit",
                16.toString(),
                88.toString()
            )
        )

        // theft_mode uses writeType 0, so its value is shown through the switch_status label array
        // rather than as a number. isMeter below is handled the same way with meter_status.
        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.theft_mode,
                0,
                16,
                89
            )
        )

        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBfIotFunctionInfo.autoTheftMode,
                1,
                16,
                90
            )
        )

        deviceFirmwareTypeInfo.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray, "meter_status", bfBfIotFunctionInfo.isMeter,
                0, 16,
                91
            )
        )
        addTypeInfoList(deviceFirmwareTypeInfo)

    }

    /**
     * Same step pattern for the CAN table: build section type 2, cache under 162, then move to the
     * controller step on success or error.
     */
    private fun getFirmwareInfo_IotCan() {
        // 获取IOT CAN信息
        val liveData = MutableLiveData<MetterResult<BfIotCanInfo>>()
        val observer = object : Observer<MetterResult<BfIotCanInfo>> {
            override fun onChanged(metterResult: MetterResult<BfIotCanInfo>) {
                val result = metterResult.success
                if (result != null) {
                    getFirmwareInfo_Iot_Can_Value(result!!)
                    saveDeviceConfigInCach(
                        162,
                        result!!.data
                    )
                    LogUtils.d(TAG, "获取固件信息 CAN信息，成功，" + result!!.toStringCn())
                    getFirmwareInfo_Controller()
                }
                if (metterResult.error != null) {
                    getFirmwareInfo_Iot_Can_Value(BfIotCanInfo())
                    LogUtils.d(TAG, "获取固件信息 CAN信息，失败")
                    getFirmwareInfo_Controller()
                }
            }
        }

        liveData.observe(appContext, observer)
        BfMeterCommands(meterSession).getIotCanInfo(liveData)
    }

    /**
     * Section type 2, tagged table 162. The three model rows turn numbers into labels through the
     * arrays iot_can_ble_model, iot_can_network_model and iot_can_ble_report_model. The two report
     * intervals are editable rows in milliseconds.
     */
    private fun getFirmwareInfo_Iot_Can_Value(bfIotCanInfo: BfIotCanInfo) {
        val mStringArray = appContext.resources.getStringArray(R.array.firmware_iot_can_items)
        LogUtils.d(TAG, "IOT CAN 信息:" + bfIotCanInfo.toStringCn())

        val bfIotCanInfoType = DeviceFirmwareTypeInfo()
        bfIotCanInfoType.bfIotCanInfo = bfIotCanInfo
        bfIotCanInfoType.type = 2
        bfIotCanInfoType.table = 162
        bfIotCanInfoType.typeName = firmTypes[2]
        firmwareInfoItemIndex = 0

        bfIotCanInfoType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "iot_can_ble_model",
                bfIotCanInfo.bleModel,
                2,
                162,
                0
            )
        )
        bfIotCanInfoType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "iot_can_network_model",
                bfIotCanInfo.networkModel,
                2,
                162,
                1
            )
        )
        bfIotCanInfoType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "iot_can_ble_report_model",
                bfIotCanInfo.bleReportModel,
                2,
                162,
                47
            )
        )
        // The arguments 3, 4 here are writeType 3 and maxLength 4; the address pair is 162/48, and
        // 162/52 in the next row.
        bfIotCanInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfIotCanInfo.bleReportInterval.toString(),
                3, 4, "time_ms_unit",
                162.toString(),
                48.toString()
            )
        )
        bfIotCanInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfIotCanInfo.networkReportInterval.toString(),
                3, 4, "time_ms_unit",
                162.toString(),
                52.toString()
            )
        )

        addTypeInfoList(bfIotCanInfoType)
    }

    /**
     * When the live controller result has an empty sn, the serial number from the cached table 163
     * is copied in before display, so a read that lost the serial still shows the last known one.
     * Both branches then build the section, cache it and move to the battery step.
     */
    private fun getFirmwareInfo_Controller() {
        // 获取控制器信息
        val liveData = MutableLiveData<MetterResult<BfControllerInfo>>()
        val observer = object : Observer<MetterResult<BfControllerInfo>> {
            override fun onChanged(metterResult: MetterResult<BfControllerInfo>) {
                val result = metterResult.success
                if (result != null) {
                    if (result!!.sn.isEmpty()) {
                        val bfControllerInfoBytes = getDeviceConfigInCach(163)
                        if (bfControllerInfoBytes != null) {
                            val controllerInfo = BfControllerInfo()
                            controllerInfo.buffer = bfControllerInfoBytes
                            LogUtils.d(TAG, "控制器版本信息失败，使用本地缓存")
                            result!!.sn =  controllerInfo.sn
                        }
                        getFirmwareInfo_Controler_Value(result!!)
                        saveDeviceConfigInCach(
                            163,
                            result!!.data
                        )
                        getFirmwareInfo_Battery()
                    } else {
                        getFirmwareInfo_Controler_Value(result!!)
                        saveDeviceConfigInCach(
                            163,
                            result!!.data
                        )
                        getFirmwareInfo_Battery()
                    }
                    // Logged after either branch has already started the battery step.
                    LogUtils.d(TAG, "获取固件信息 控制器信息，成功，" + result!!.toStringCn())
                }
                if (metterResult.error != null) {
                    getFirmwareInfo_Controler_Value(BfControllerInfo())
                    LogUtils.d(TAG, "获取固件信息 控制器信息，失败")
                    getFirmwareInfo_Battery()
                }
            }
        }
        liveData.observe(appContext, observer)
        BfMeterCommands(meterSession).getControllerInfo(liveData)
    }

    /**
     * Section type 3, tagged table 163. Version, model and serial are read-only fields 24 bytes
     * apart, at 0, 24, 48 and 72. Address 24 is also where getControllerFirmwareVersion reads its
     * 24-byte version string.
     */
    private fun getFirmwareInfo_Controler_Value(bfControllerInfo: BfControllerInfo) {
        val mStringArray = appContext.resources.getStringArray(R.array.firmware_controller_items)
        LogUtils.d(TAG, "IOT 控制器信息:" + bfControllerInfo.toStringCn())

        val bfControllerInfoType = DeviceFirmwareTypeInfo()
        bfControllerInfoType.bfControllerInfo = bfControllerInfo
        bfControllerInfoType.type = 3
        bfControllerInfoType.table = 163
        bfControllerInfoType.typeName = firmTypes[3]


        firmwareInfoItemIndex = 0
        bfControllerInfoType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfControllerInfo.hardVersion,
                163,
                0
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfControllerInfo.softVersion,
                163,
                24
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfControllerInfo.model,
                163,
                48
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfControllerInfo.sn,
                163,
                72
            )
        )
        // customerNo and manufacturer use the plain builder with writeType 0 and no unit, but
        // still carry their table and address.
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.customerNo,
                0,
                "",
                163.toString(),
                112.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.manufacturer,
                0,
                "",
                163.toString(),
                128.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.power.toString(),
                0,
                "time_percent_unit",
                163.toString(),
                160.toString()

            )
        )

        // Raw trip mileage is in tenths: 123 gives about 12.3 km, which the km handling in
        // getFirmwareInfoItem then reformats or converts to miles.
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (bfControllerInfo.singleMileage * 0.1).toString(),
                0,
                "km",
                163.toString(),
                162.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.totalMileage.toString(),
                0,
                "km",
                163.toString(),
                164.toString()
            )
        )
        // A remaining range of 0 or 0xFFFF shows '--', which getFirmwareInfoItem passes through
        // unchanged. Otherwise the value is in hundredths, so 1250 gives about 12.5 km.
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (if (bfControllerInfo.emainingMileage==0 || bfControllerInfo.emainingMileage==0xFFFF) "--"
                else (bfControllerInfo.emainingMileage * 0.01)).toString(),
                0,
                "km",
                163.toString(),
                166.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.cadence.toString(),
                0,
                "cadence_unit",
                163.toString(),
                168.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.moment.toString(),
                0,
                "moment_unit",
                163.toString(),
                170.toString()
            )
        )
        // Speed is in hundredths of km/h: 2550 gives about 25.5, and the value is then subject to
        // the mile switch.
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (bfControllerInfo.speed* 0.01).toString(),
                0,
                "km_h",
                163.toString(),
                172.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (PublicUtils.doubleRetainTwo(PublicUtils.toDouble((bfControllerInfo.electricCurrent* 0.01).toString()))).toString(),
                0,
                "a_unit",
                163.toString(),
                174.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (PublicUtils.doubleRetainTwo(PublicUtils.toDouble((bfControllerInfo.voltage* 0.01).toString()))).toString(),
                0,
                "electric_unit",
                163.toString(),
                176.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (bfControllerInfo.controllerTemperature).toString(),
                0,
                "temperature_unit",
                163.toString(),
                178.toString()
            )
        )
        // The row is built first and patched afterwards, so for 255 only value and unit change and
        // the row keeps its table and address.
        val deviceFirmwareInfo_MotorTemperature = getFirmwareInfoItem(
            mStringArray,
            (bfControllerInfo.motorTemperature).toString(),
            0,
            "temperature_unit",
            163.toString(),
            180.toString()

        )
        //255表示不支持电机温度
        if (bfControllerInfo.motorTemperature == 255) {
            deviceFirmwareInfo_MotorTemperature.value = appContext.resources.getString(R.string.not_support)
            deviceFirmwareInfo_MotorTemperature.unit = ""
        }
        bfControllerInfoType.infoList.add(deviceFirmwareInfo_MotorTemperature)
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfControllerInfo.boostState,
                0,
                163,
                182
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (bfControllerInfo.speedLimit * 0.01).toString(),
                0,
                "km_h",
                163.toString(),
                184.toString()
            )
        )
        //轮径值除10大于100时按整数显示，否则按0.1精度显示
        var vchiRadius = bfControllerInfo.wheelDiameter / 10
        // With an integer wheelDiameter of 1050, the division gives 105, which is above 100, so
        // 105 is shown with wheel_diameter_unit_two. A diameter of 260 gives 26, so 260 × 0.1 is
        // shown with wheel_diameter_unit.
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (if (vchiRadius > 100) vchiRadius.toString()
                else (PublicUtils.toDouble(bfControllerInfo.wheelDiameter.toString()))* 0.1).toString(),
                0,
                (if (vchiRadius > 100) "wheel_diameter_unit_two" else "wheel_diameter_unit"),
                163.toString(),
                186.toString()
            )
        )

        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.tireCircumference.toString(),
                0,
                "distance_mm_unit",
                163.toString(),
                188.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (bfControllerInfo.calories).toString(),
                0,
                "calories_unit",
                163.toString(),
                190.toString()

            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfControllerInfo.currentGear.toString(),
                163,
                192
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfControllerInfo.totalGear.toString(),
                163,
                194
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.wheelSpeed.toString(),
                0,
                "cadence_unit",
                163.toString(),
                196.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfControllerInfo.wheelCounter.toString(),
                163,
                198
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.lastTestSenserTime.toString(),
                0,
                "time_ms_unit",
                163.toString(),
                200.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfControllerInfo.crankCadencePulseCounter.toString(),
                163,
                202
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfControllerInfo.motorVariableSpeedMasterGear.toString(),
                163,
                204
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfControllerInfo.motorSpeedCurrentGear.toString(),
                163,
                206
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray, "switch_status", bfControllerInfo.cruiseControl,
                1,
                163, 208
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray, "switch_status", bfControllerInfo.bootDefaultGear,
                1, 163,
                209
            )
        )
        // Spinner with maxValue '5', so its options are '1' to '5'. The acceleration row below
        // works the same way with options '1' to '8'.
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.bootDefaultGearValue.toString(),
                2,
                "",
                163.toString(),
                210.toString(),
                "5"
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.motorStartingAngle.toString(),
                0,
                "temperature_unit",
                163.toString(),
                211.toString()
            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfControllerInfo.accelerationSettings.toString(),
                2,
                "second_unit",
                163.toString(),
                213.toString(),
                "8"

            )
        )
        bfControllerInfoType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray, "switch_status", bfControllerInfo.buzzerSwitch,
                1,
                163,
                234
            )
        )
        addTypeInfoList(bfControllerInfoType)

    }

    /**
     * Battery step: unlike the other steps, getBatteryInfo is also handed appContext. The step
     * moves to the meter step on success or error.
     */
    private fun getFirmwareInfo_Battery() {
        // 获取电池信息
        val liveData = MutableLiveData<MetterResult<BfBatteryInfo>>()
        val observer = object : Observer<MetterResult<BfBatteryInfo>> {
            override fun onChanged(metterResult: MetterResult<BfBatteryInfo>) {
                val result = metterResult.success
                if (result != null) {
                    getFirmwareInfo_Battery_Value(result!!)
                    saveDeviceConfigInCach(
                        164,
                        result!!.data
                    )
                    LogUtils.d(TAG, "获取固件信息 电池信息，成功，" + result!!.toStringCn())
                    getFirmwareInfo_Meter()
                }
                if (metterResult.error != null) {
                    getFirmwareInfo_Battery_Value(BfBatteryInfo())
                    LogUtils.d(TAG, "获取固件信息 电池信息，失败}")
                    getFirmwareInfo_Meter()
                }
            }
        }
        val bfMeterCommands = BfMeterCommands(meterSession)

        liveData.observe(appContext, observer)
        bfMeterCommands.getBatteryInfo(appContext, liveData)
    }

    /**
     * Section type 4, tagged table 164. It uses the same identity layout as the controller: 0, 24,
     * 48 and 72, then customer number at 112 and manufacturer at 128, all read-only here.
     * Capacities are shown raw in mAh. Current, voltage and the two maximum charge values are in
     * hundredths, so 5210 gives about 52.1 V.
     */
    private fun getFirmwareInfo_Battery_Value(bfBatteryInfo: BfBatteryInfo) {
        val mStringArray = appContext.resources.getStringArray(R.array.firmware_battery_items)
        LogUtils.d(TAG, "IOT 电池信息:" + bfBatteryInfo.toStringCn())

        val bfBatteryType = DeviceFirmwareTypeInfo()
        bfBatteryType.bfBatteryInfo = bfBatteryInfo
        bfBatteryType.type = 4
        bfBatteryType.table = 164
        bfBatteryType.typeName = firmTypes[4]

        firmwareInfoItemIndex = 0
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.hardVersion,
                164,
                0
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.softVersion,
                164,
                24
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.model,
                164,
                48
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.sn,
                164,
                72
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.customerNo,
                164,
                112
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.manufacturer,
                164,
                128
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBatteryInfo.totalCapacity.toString(),
                0,
                "mah_unit",
                164.toString(),
                144.toString()
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBatteryInfo.residualCapacity.toString(),
                0,
                "mah_unit",
                164.toString(),
                146.toString()
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBatteryInfo.relativeCapacityPercentage.toString(),
                0,
                "time_percent_unit",
                164.toString(),
                148.toString()
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBatteryInfo.absoluteCapacityPercentage.toString(),
                0,
                "time_percent_unit",
                164.toString(),
                150.toString()
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (PublicUtils.doubleRetainTwo(PublicUtils.toDouble((bfBatteryInfo.electricCurrent * 0.01).toString()))).toString(),
                0,
                "a_unit",
                164.toString(),
                152.toString()
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                (PublicUtils.doubleRetainTwo(PublicUtils.toDouble((bfBatteryInfo.totalVoltage * 0.01).toString()))).toString(),
                0,
                "electric_unit",
                164.toString(),
                154.toString()
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                bfBatteryInfo.temperature.toString(),
                0,
                "temperature_unit",
                164.toString(),
                156.toString()
            )
        )
        // The heating, charging and in-use rows use writeType 0, so each raw value is turned into
        // a switch_status label.
        bfBatteryType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBatteryInfo.batteryStatusHeating,
                0,
                164,
                158
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBatteryInfo.batteryStatusCharging,
                0,
                164,
                159
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                bfBatteryInfo.batteryStatusUsing,
                0,
                164,
                160
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.batteryConcatenateCount.toString(),
                164,
                162
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.batteryParallelCount.toString(),
                164,
                170
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.designCapacity.toString(),
                164,
                164
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.cycles.toString(),
                164,
                166
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.maxNoChargeTime.toString(),
                164,
                184
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.currentNoChargeTime.toString(),
                164,
                170
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfBatteryInfo.cellData,
                164,
                164
            )
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItem(mStringArray, PublicUtils.doubleRetainTwo(
                PublicUtils.toDouble((bfBatteryInfo.maxChargeVoltage * 0.01).toString())).toString(), 0, "electric_unit",
                164.toString(), 236.toString())
        )
        bfBatteryType.infoList.add(
            getFirmwareInfoItem(mStringArray, PublicUtils.doubleRetainTwo(
                PublicUtils.toDouble((bfBatteryInfo.maxChargeElectric * 0.01).toString())).toString(), 0, "a_unit",
                164.toString(), 240.toString())
        )

        addTypeInfoList(bfBatteryType)
    }

    /**
     * Meter step: caches under 165, the table setScooterConfig writes to, then continues with the
     * sensor step on success or error.
     */
    private fun getFirmwareInfo_Meter() {
        // 获取仪表信息
        val mLiveData = MutableLiveData<MetterResult<BfMeterInfo>>()
        val observer = object : Observer<MetterResult<BfMeterInfo>> {
            override fun onChanged(metterResult: MetterResult<BfMeterInfo>) {
                val result = metterResult.success
                if (result != null) {
                    getFirmwareInfo_Metter_Value(result!!)
                    saveDeviceConfigInCach(
                        165,
                        result!!.data
                    )
                    getFirmwareInfo_Sensor()
                }
                if (metterResult.error != null) {
                    getFirmwareInfo_Metter_Value(BfMeterInfo())
                    getFirmwareInfo_Sensor()
                }
            }
        }
        val bfMeterCommands = BfMeterCommands(meterSession)
        mLiveData.observe(appContext, observer)
        bfMeterCommands.getMeterInfo(mLiveData)
    }

    /**
     * Section type 5, tagged table 165. Addresses 162, 164 and 166 hold the sport mode, current
     * gear and light rows, the same addresses setScooterConfig writes.
     */
    private fun getFirmwareInfo_Metter_Value(meterInfo: BfMeterInfo) {
        val mStringArray = appContext.resources.getStringArray(R.array.firmware_meter_items)
        LogUtils.d(TAG, "IOT 仪表信息:" + meterInfo.toStringCn())

        val meterType = DeviceFirmwareTypeInfo()

        meterType.bfMeterInfo = meterInfo
        meterType.type = 5
        meterType.table = 165
        meterType.typeName = firmTypes[5]

        firmwareInfoItemIndex = 0
        meterType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                meterInfo.hardVersion,
                165,
                0
            )
        )
        meterType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                meterInfo.softVersion,
                165,
                24
            )
        )
        meterType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                meterInfo.model,
                165,
                48
            )
        )
        meterType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                meterInfo.sn,
                165,
                72
            )
        )
        meterType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                meterInfo.customerNo,
                165,
                112
            )
        )
        meterType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                meterInfo.manufacturer,
                165,
                128
            )
        )
        // totalGear is an editable row, writeType 3 with maxLength 1, at 165/160.
        meterType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                meterInfo.totalGear.toString(),
                3,
                1,
                "",
                165.toString(),
                160.toString()
            )
        )
        // Sport mode is a spinner whose labels come from sport_model_items, with the raw mode used
        // as the index.
        meterType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray, "sport_model_items", meterInfo.sportModel,
                2,
                165, 162
            )
        )
        // 档位显示范围为：0~总档位，增加助力档为255
        val currentGear = getFirmwareInfoItem(
            mStringArray,
            meterInfo.currentGear.toString(),
            2,
            "",
            165.toString(),
            164.toString(), meterInfo.totalGear.toString()

        )
        // With totalGear 5 the options are '0' to '5' followed by the boost label, seven in all.
        // They replace the '1' to '5' list that getFirmwareInfoItem built from maxValue.
        // valueIndex is the raw gear, so gear 3 selects '3'. A negative totalGear leaves only the
        // boost label.
        var currentGearOptions = ArrayList<String>()
        var boostGearValue = meterInfo.totalGear
        if (boostGearValue >= 0) {
            for (gear in 0..boostGearValue) {
                currentGearOptions.add(gear.toString())
            }
        }
        currentGearOptions.add(appContext.getString(R.string.boost_model))
        currentGear.valueOptions = currentGearOptions
        //设置默认值
        currentGear.valueIndex = meterInfo.currentGear //设置默认值
        // maxValue is raised to 0xFF so that 255, the boost gear, is within range. For 255 the
        // shown value and the index move to the last option, index 6 in the example above.
        currentGear.maxValue = 0xFF
        if (meterInfo.currentGear == 255) {//助推档,显示"助推模式"
            val showValue = currentGearOptions[currentGearOptions.size-1]
            currentGear.value = showValue
            currentGear.valueIndex = currentGearOptions.size-1
        }
        meterType.infoList.add(currentGear)

        meterType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray,
                "switch_status",
                meterInfo.light,
                1,
                165,
                166
            )
        )
        meterType.infoList.add(
            getFirmwareInfoItem(
                mStringArray,
                meterInfo.totalMileage.toString(),
                0,
                "km",
                165.toString(),
                168.toString()
            )
        )
        // Trip, maximum speed, average speed, maintenance mileage and second trip are tenths
        // passed through doubleRetainOne, falling back to '0' when that yields null. They then go
        // through the km handling of getFirmwareInfoItem; for example, 253 gives about 25.3.
        val tripMileageText = PublicUtils.doubleRetainOne(PublicUtils.toDouble((meterInfo.singleMileage* 0.1).toString()))
        meterType.infoList.add(
            getFirmwareInfoItem(
                mStringArray, tripMileageText ?: "0", 0, "km",
                165.toString(), 170.toString()
            )
        )
        val maxSpeedText = PublicUtils.doubleRetainOne(PublicUtils.toDouble((meterInfo.maxSpeed* 0.1).toString()))
        meterType.infoList.add(
            getFirmwareInfoItem(
                mStringArray, maxSpeedText?.toString() ?: "0", 0, "km_h",
                165.toString(), 172.toString()
            )
        )
        val averageSpeedText = PublicUtils.doubleRetainOne(PublicUtils.toDouble((meterInfo.averageSpeed* 0.1).toString()))
        meterType.infoList.add(
            getFirmwareInfoItem(
                mStringArray, averageSpeedText?.toString() ?: "0", 0, "km_h",
                165.toString(), 174.toString()
            )
        )
        val maintenanceMileageText = PublicUtils.doubleRetainOne(PublicUtils.toDouble((meterInfo.maintenanceMileage* 0.1).toString()))
        meterType.infoList.add(
            getFirmwareInfoItem(
                mStringArray, maintenanceMileageText?.toString() ?: "0", 0, "km",
                165.toString(),
                176.toString()
            )
        )
        // Built with unit 'min'. For 255 the row is then patched to the never_shutdown text with
        // the unit cleared, keeping table 165 and address 180.
        var deviceFirmwareInfo_AutoShutDown = getFirmwareInfoItem(
            mStringArray, meterInfo.autoShutDown.toString(), 0, "min",
            165.toString(),
            180.toString()
        )
        //255表示永不关机
        if (meterInfo.autoShutDown == 255) {
            deviceFirmwareInfo_AutoShutDown.value = appContext.resources.getString(R.string.never_shutdown)
            deviceFirmwareInfo_AutoShutDown.unit = ""
        }
        meterType.infoList.add(deviceFirmwareInfo_AutoShutDown)
        meterType.infoList.add(
            getFirmwareInfoItem(
                mStringArray, meterInfo.maxAutoShutDown.toString(), 0, "time_minutes_unit",
                165.toString(), 182.toString()
            )
        )
        // writeType 0, so the unit switch value is shown through the metric_type label array.
        meterType.infoList.add(
            getFirmwareInfoItemWithValues(
                mStringArray, "metric_type", meterInfo.unitSwitch,
                0,
                165, 184
            )
        )
        meterType.infoList.add(
            getFirmwareInfoItem(
                mStringArray, meterInfo.totalRideTime.toString(), 0, "min",
                165.toString(),
                186.toString()
            )
        )
        meterType.infoList.add(
            getFirmwareInfoItem(
                mStringArray, meterInfo.totalCalories.toString(), 0, "calories_unit",
                165.toString(), 190.toString()
            )
        )
        val tripMileage2Text = PublicUtils.doubleRetainOne(PublicUtils.toDouble((meterInfo.singleMileage2* 0.1).toString()))
        meterType.infoList.add(
            getFirmwareInfoItem(
                mStringArray, tripMileage2Text?.toString() ?: "0", 0, "km",
                165.toString(), 194.toString()
            )
        )
        addTypeInfoList(meterType)
    }

    /**
     * Sensor step: builds section type 6, caches under 167, then runs the personalized step on
     * success or error.
     */
    private fun getFirmwareInfo_Sensor() {
        // 获取传感器信息
        val mLiveData = MutableLiveData<MetterResult<BfSensorInfo>>()
        val observer = object : Observer<MetterResult<BfSensorInfo>> {
            override fun onChanged(metterResult: MetterResult<BfSensorInfo>) {
                val result = metterResult.success
                if (result != null) {
                    getFirmwareInfo_Sensor_Value(result!!)
                    saveDeviceConfigInCach(
                        167,
                        result!!.data
                    )
                    getFirmwareInfo_Personalized()
                }
                if (metterResult.error != null) {
                    getFirmwareInfo_Sensor_Value(BfSensorInfo())
                    getFirmwareInfo_Personalized()
                }
            }
        }

        val bfMeterCommands = BfMeterCommands(meterSession)
        mLiveData.observe(appContext, observer)
        bfMeterCommands.getSensorInfo(mLiveData)
    }

    /**
     * Section type 6, tagged table 167. It shows the read-only identity fields at the usual
     * addresses, plus voltage in mV at 160 and cadence in rpm at 162.
     */
    private fun getFirmwareInfo_Sensor_Value(tualSensorInfo: BfSensorInfo) {
        val mStringArray = appContext.resources.getStringArray(R.array.firmware_sensor_items)
        LogUtils.d(TAG, "传感器信息:" + tualSensorInfo.toStringCn())
        val sensorType = DeviceFirmwareTypeInfo()
        sensorType.bfSensorInfo = tualSensorInfo
        sensorType.type = 6
        sensorType.table = 167
        sensorType.typeName = firmTypes[6]
        firmwareInfoItemIndex = 0
        sensorType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                tualSensorInfo.hardVersion,
                167,
                0
            )
        )
        sensorType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                tualSensorInfo.softVersion,
                167,
                24
            )
        )
        sensorType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                tualSensorInfo.model,
                167,
                48
            )
        )
        sensorType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                tualSensorInfo.sn,
                167,
                72
            )
        )
        sensorType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                tualSensorInfo.customerNo,
                167,
                112
            )
        )
        sensorType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                tualSensorInfo.manufacturer,
                167,
                128
            )
        )
        sensorType.infoList.add(
            getFirmwareInfoItem(
                mStringArray, tualSensorInfo.voltageSignal.toString(), 0, "mv",
                167.toString(), 160.toString()
            )
        )
        sensorType.infoList.add(
            getFirmwareInfoItem(
                mStringArray, tualSensorInfo.cadence.toString(), 0, "rpm",
                167.toString(),
                162.toString()
            )
        )

        addTypeInfoList(sensorType)
    }

    /**
     * Last step of the chain. On success or error it builds the final section, and that builder
     * also publishes the list; nothing runs after it.
     */
    private fun getFirmwareInfo_Personalized() {
        // 获取控制器个性化信息
        val mLiveData = MutableLiveData<MetterResult<BfPersonalizedInfo>>()
        val observer = object : Observer<MetterResult<BfPersonalizedInfo>> {
            override fun onChanged(metterResult: MetterResult<BfPersonalizedInfo>) {
                val result = metterResult.success
                if (result != null) {
                    getFirmwareInfo_Personalized_Value(result)
                    saveDeviceConfigInCach(
                        169,
                        result!!.data
                    )
                }
                if (metterResult.error != null) {
                    getFirmwareInfo_Personalized_Value(BfPersonalizedInfo())
                }
            }
        }

        val bfMeterCommands = BfMeterCommands(meterSession)
        mLiveData.observe(appContext, observer)
        bfMeterCommands.getPersonalizedInfo(mLiveData)
    }

    /**
     * Section type 7 shows only the controller protocol version, read-only from address 64.
     * Because this builder publishes, both getFirmwareInfo and getFirmwareInfoCach end here.
     */
    private fun getFirmwareInfo_Personalized_Value(bfPersonalizedInfo: BfPersonalizedInfo) {
        val mStringArray = appContext.resources.getStringArray(R.array.firmware_personalized_items)
        LogUtils.d(TAG, "加载控制器个性化配置息值:" + bfPersonalizedInfo.toStringCn())
        val bfPersonalizedType = DeviceFirmwareTypeInfo()
        bfPersonalizedType.bfPersonalizedInfo = bfPersonalizedInfo
        bfPersonalizedType.type = 7
        bfPersonalizedType.table = 169
        bfPersonalizedType.typeName = firmTypes[7]
        firmwareInfoItemIndex = 0

        bfPersonalizedType.infoList.add(
            getFirmwareInfoShowItem(
                mStringArray,
                bfPersonalizedInfo.controllerProtocolVersion.toString(),
                169,
                64
            )
        )

        addTypeInfoList(bfPersonalizedType)
        // With no deviceViewModel there is no menu to filter by, so the list is published as it
        // stands, and the getFunctionMenu call below is skipped by the safe call.
        if (deviceViewModel == null) {
            _getScooterFirmwareResult.setValue(MyResult(typeInfoList))
        }
        // 去除没有的功能的fireware信息显示
        val removeTypeInfoList: ArrayList<DeviceFirmwareTypeInfo> = ArrayList()
        // When deviceBean or its type is null and deviceViewModel is set, neither branch
        // publishes, so observers of getScooterFirmwareResult receive nothing for this load. The
        // same holds when getFunctionMenu reports an error.
        val productType: String? = deviceBean?.type
        if ( productType != null) {
            deviceViewModel?.getFunctionMenu(
                productType,
                "6",
                object : OnResultListener<ArrayList<FunctionMenuBean>> {
                    override fun onSuccess(result: ArrayList<FunctionMenuBean>) {
                        for (functionMenuBean in result) {
                            val childrens: ArrayList<FunctionMenuBean> = functionMenuBean.children
                            for (childInfo in childrens) {
                                for (typeInfo in typeInfoList) {
                                    for (info in typeInfo.infoList) {
                                        // Menu infoAddr and index are hexadecimal text, compared
                                        // with a section's table and a row's dataAddress. For
                                        // example, infoAddr 'A1' (161) and index '3B' (59) select
                                        // the server row of the config section. Matching rows are
                                        // added to that section's checkdInfoList, and readOnly 1
                                        // sets the row to writeType 0. Rows without a match stay
                                        // only in infoList.
                                        if (childInfo.infoAddr != null && childInfo.infoAddr.toLong(16).toInt() == typeInfo.table && childInfo.index != null && childInfo.index.toLong(16).toInt() == info.dataAddress) {
                                            if (childInfo.readOnly == 1) {
                                                //设为只读
                                                info.writeType = 0
                                            }
                                            typeInfo.checkdInfoList.add(info)
                                        }
                                    }
                                }
                            }
                        }
                        // Publishes the same typeInfoList, now with checkdInfoList filled, only
                        // after the whole menu has been scanned.
                        _getScooterFirmwareResult.setValue(MyResult(typeInfoList))
                    }

                    override fun onError(id: Int, e: Throwable?) {
                    }
                })
        }
    }

    /**
     * Read-only row (writeType 0, no unit). Table and address are passed as text so that the
     * common builder parses them back into dataTable and dataAddress.
     */
    private fun getFirmwareInfoShowItem(
        stringArray: Array<String>, value: String, i: Int, i2: Int
    ): DeviceFirmwareInfo {
        return getFirmwareInfoItem(
            stringArray,
            value,
            0,
            "",
            "" + i,
            "" + i2
        )
    }

    /**
     * Common row builder. The label is stringArray[firmwareInfoItemIndex], and the index then
     * advances by one. params are positional: unit resource name, table, address, maxValue. Table
     * and address are set only when at least three params are given. A maxValue, when given, also
     * builds the options '1' to maxValue.
     */
    private fun getFirmwareInfoItem(
        stringArray: Array<out String>,
        value: String,
        writeType: Int,
        vararg params: String //unit,table,address,maxValue
    ): DeviceFirmwareInfo {
        val vli = DeviceFirmwareInfo()
        vli.name = stringArray.get(this.firmwareInfoItemIndex)
        vli.value = value
        vli.writeType = writeType
        if (writeType == 2) {//spinner
            // Spinner rows take their starting index from the value text, so value must parse as
            // an Int when writeType is 2.
            vli.valueIndex = value.toInt()
        }
        if (params.size > 0) {
            if (params[0].isNotEmpty()) {
                var unitNum = params[0]
                // For km and km_h rows: with the mile flag from isMi, the value goes through
                // kilometerToMile and the unit key becomes mi or mi_h; otherwise the value is
                // reformatted with doubleRetainTwo. '--' passes through unchanged in every case.
                if (unitNum == "km" || unitNum == "km_h") {
                    if(unitNum == "km" && isMi()) {
                        vli.value = if(vli.value != "--") PublicUtils.kilometerToMile(vli.value) else "--"
                        unitNum = "mi"
                    }else if(unitNum == "km_h" && isMi()) {
                        vli.value = if(vli.value != "--") PublicUtils.kilometerToMile(vli.value) else "--"
                        unitNum = "mi_h"
                    }else {
                        vli.value = if(vli.value != "--") PublicUtils.doubleRetainTwo(PublicUtils.toDouble(vli.value)).toString() else "--"
                    }
                }
                // The unit key is looked up by name among the string resources, so every unit
                // passed in, mi and mi_h included, must exist as a string resource. getIdentifier
                // returns 0 for an unknown name, and getString then throws.
                vli.unit = appContext.resources.getString(
                    appContext.resources.getIdentifier(
                        unitNum,
                        "string",
                        appContext.packageName
                    )
                )
            }
            if (params.size >= 3) {
                vli.dataTable = params[1].toInt()
                vli.dataAddress = params[2].toInt()
            }
            if (params.size >= 4) {
                vli.maxValue = params[3].toInt()
                val valueOptions: MutableList<String> = mutableListOf()
                // For maxValue 3 this gives '1', '2' and '3'; a maxValue below 1 gives an empty
                // list.
                for (gear in 1..vli.maxValue) {
                    valueOptions.add(gear.toString())
                }
                vli.valueOptions = valueOptions
            }
        }
        // Advanced even when the caller later patches or replaces the row's values, so every call
        // uses up exactly one label.
        this.firmwareInfoItemIndex++
        return vli
    }

    /**
     * Same row with a maximum input length, for editable text rows. The remaining params are
     * forwarded unchanged, so unit, table and address keep their positions.
     */
    private fun getFirmwareInfoItem(
        stringArray: Array<out String>,
        value: String,
        writeType: Int,
        maxLength: Int,
        vararg params: String //unit,table,address
    ): DeviceFirmwareInfo {
        val info = getFirmwareInfoItem(stringArray, value, writeType,*params)
        info.maxLength = maxLength
        return info
    }

    /**
     * Row for enumerated values. With writeType 1 the raw number is shown and no array is read.
     * Any other writeType resolves the named array resource, shows the label at the value's index
     * or 'UnKnown', and offers the whole array as options. Table and address come from the two Int
     * params.
     */
    private fun getFirmwareInfoItemWithValues(
        stringArray: Array<out String>, infoValuesKey: String,
        value: Int, writeType: Int, vararg params: Int //table,address
    ): DeviceFirmwareInfo {
        val vli = DeviceFirmwareInfo()
        vli.name = stringArray.get(this.firmwareInfoItemIndex)
        if (writeType == 1) {
            vli.value = value.toString()
        } else {
            val values = appContext.resources.getStringArray(
                appContext.resources.getIdentifier(
                    infoValuesKey,
                    "array",
                    appContext.packageName
                )
            )
            // value is used as an array index, so only values from 0 to size - 1 select a label.
            // For example, value 2 with a two-entry array shows 'UnKnown'.
            if (value < values.size) {
                vli.value = values.get(value)
            } else {
                vli.value = "UnKnown"
            }
            vli.valueOptions = values.asList()
        }
        vli.writeType = writeType
        // valueIndex keeps the raw number even when it lies outside the options list.
        vli.valueIndex = value //设置默认值
        if (params.size >= 2) {
            vli.dataTable = params[0]
            vli.dataAddress = params[1]
        }
        this.firmwareInfoItemIndex++
        return vli
    }

    //设备版本信息
    fun getFirmwareVersion(
        session: ISession, viewModel: DeviceViewModel, productType: String, device: DeviceBean?,
        infoList: ArrayList<VersionInfoBean>
    ) {
        // Starts a sequential version read over five tables. Each step reads 24 bytes of ASCII
        // from address 24 with a 500 ms timeout: 168 first, then controller 163, battery 164,
        // meter 165, and sensor 167, whose result is handled by SensorFirmwareVersionCallback.
        // Each step appends one DeviceFirmwareVersionBean, with code '0' on failure, and then
        // starts the next step.
        if (session !is MeterSession) {
            return
        }
        meterSession = session

        firmwareVersionList = ArrayList<DeviceFirmwareVersionBean>()
        deviceViewModel = viewModel

        // The qualified this assigns the fields rather than the parameters of the same name.
        this@ScooterViewModel.productType = productType
        this@ScooterViewModel.currentDevice = device
        this@ScooterViewModel.versionInfoList = infoList

        // firmwareVersionType indices 0 to 3 name the beans in chain order, so the array needs at
        // least four entries.
        firmwareVersionType = appContext.resources.getStringArray(R.array.firmware_version_type)

        LogUtils.d(TAG, "获取IOT版本信息")
        // timeout(500) is set on each version read. The failure branch then supplies a '0' bean,
        // provided the exception carries a message.
        session.call(
            CommandManager.getMeterCommands().meterRead(
                168,
                24,
                24
            )
        ).timeout(500)
            .enqueue(object : SessionCallback<MeterReadResult> {
                override fun onSuccess(
                    call: ISessionCall<MeterReadResult>,
                    data: IResp<MeterReadResult>
                ) {
                    val resultData = data.result
                    if (resultData != null) {
                        val bfIotBesstInfo = DeviceFirmwareVersionBean()
                        val converter2 = BufferConverter2(resultData.data)
                        // The bean for table 168 is labelled with firmwareVersionType[0] and
                        // recorded as table 16, address 4.
                        bfIotBesstInfo.name = firmwareVersionType[0]
                        var infoCode = converter2.getAsciiString(24)
                        bfIotBesstInfo.code = infoCode
                        bfIotBesstInfo.table = 16
                        bfIotBesstInfo.address = 4
                        firmwareVersionList.add(bfIotBesstInfo)
                        // The next read starts only from here or from onFailure with a message. A
                        // success with no result, or a failure with a null message, ends the chain
                        // without adding more beans.
                        getControllerFirmwareVersion()
                    }
                }

                override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                    if (null != e.message) {
                        val bfIotConfigInfo = DeviceFirmwareVersionBean()
                        bfIotConfigInfo.name = firmwareVersionType[0]
                        bfIotConfigInfo.code = "0"
                        bfIotConfigInfo.table = 16
                        bfIotConfigInfo.address = 4
                        firmwareVersionList.add(bfIotConfigInfo)
                        getControllerFirmwareVersion()
                    }
                }
            })
    }

    /**
     * Second step. Its bean is labelled firmwareVersionType[1] and recorded as table 163, address
     * 24, the same place where the controller section shows softVersion.
     */
    fun getControllerFirmwareVersion() {
        LogUtils.d(TAG, "获取控制器版本信息")
        meterSession.call(
            CommandManager.getMeterCommands().meterRead(
                163,
                24,
                24
            )
        ).timeout(500)
            .enqueue(object : SessionCallback<MeterReadResult> {
                override fun onSuccess(
                    call: ISessionCall<MeterReadResult>,
                    data: IResp<MeterReadResult>
                ) {
                    val resultData = data.result
                    if (resultData != null) {
                        val converter = BufferConverter2(resultData.data)
                        val controlFirmwareVersion = DeviceFirmwareVersionBean()
                        controlFirmwareVersion.name = firmwareVersionType[1]
                        val versionInfo = converter.getAsciiString(24)
                        controlFirmwareVersion.code = versionInfo
                        LogUtils.d(TAG, "控制器版本信息" + controlFirmwareVersion.code)
                        controlFirmwareVersion.table = 163
                        controlFirmwareVersion.address = 24
                        firmwareVersionList.add(controlFirmwareVersion)
                        getBatteryFirmwareVersion()
                    }
                }

                override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                    if (null != e.message) {
                        LogUtils.d(TAG, "控制器版本信息失败，" + e.message)
                        val bfIotConfigInfo = DeviceFirmwareVersionBean()
                        bfIotConfigInfo.name = firmwareVersionType[1]
                        bfIotConfigInfo.code = "0"
                        bfIotConfigInfo.table = 163
                        bfIotConfigInfo.address = 24
                        firmwareVersionList.add(bfIotConfigInfo)
                        getBatteryFirmwareVersion()
                    }
                }
            })
    }

    /**
     * Third step: battery table 164, address 24, labelled firmwareVersionType[2], then the meter
     * step.
     */
    fun getBatteryFirmwareVersion() {
        LogUtils.d(TAG, "获取电池版本信息")
        meterSession.call(
            CommandManager.getMeterCommands().meterRead(
                164,
                24,
                24
            )
        ).timeout(500)
            .enqueue(object : SessionCallback<MeterReadResult> {
                override fun onSuccess(
                    call: ISessionCall<MeterReadResult>,
                    data: IResp<MeterReadResult>
                ) {
                    val resultData = data.result
                    if (resultData != null) {
                        val converter = BufferConverter2(resultData.data)
                        val batteryFirmwareVersion = DeviceFirmwareVersionBean()
                        batteryFirmwareVersion.name = firmwareVersionType[2]
                        val versionInfo = converter.getAsciiString(24)
                        batteryFirmwareVersion.code = versionInfo
                        batteryFirmwareVersion.table = 164
                        batteryFirmwareVersion.address = 24
                        firmwareVersionList.add(batteryFirmwareVersion)
                        getMeterFirmwareVersion()
                    }
                }

                override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                    if (null != e.message) {
                        val bfIotConfigInfo = DeviceFirmwareVersionBean()
                        bfIotConfigInfo.name = firmwareVersionType[2]
                        bfIotConfigInfo.code = "0"
                        bfIotConfigInfo.table = 164
                        bfIotConfigInfo.address = 24
                        firmwareVersionList.add(bfIotConfigInfo)
                        getMeterFirmwareVersion()
                    }
                }
            })
    }

    /**
     * Fourth step: meter table 165, address 24, labelled firmwareVersionType[3], then the sensor
     * step.
     */
    fun getMeterFirmwareVersion() {
        LogUtils.d(TAG, "获取仪表固件版本号信息")
        meterSession.call(
            CommandManager.getMeterCommands().meterRead(
                165,
                24,
                24
            )
        ).timeout(500)
            .enqueue(object : SessionCallback<MeterReadResult> {
                override fun onSuccess(
                    call: ISessionCall<MeterReadResult>,
                    data: IResp<MeterReadResult>
                ) {
                    val resultData = data.result
                    if (resultData != null) {
                        val converter = BufferConverter2(resultData.data)
                        val meterFirmwareVersion = DeviceFirmwareVersionBean()
                        meterFirmwareVersion.name = firmwareVersionType[3]
                        val versionInfo = converter.getAsciiString(24)
                        meterFirmwareVersion.code = versionInfo
                        meterFirmwareVersion.table = 165
                        meterFirmwareVersion.address = 24
                        firmwareVersionList.add(meterFirmwareVersion)
                        getSensorFirmwareVersion()
                    }
                }

                override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                    if (null != e.message) {
                        val bfIotConfigInfo = DeviceFirmwareVersionBean()
                        bfIotConfigInfo.name = firmwareVersionType[3]
                        bfIotConfigInfo.code = "0"
                        bfIotConfigInfo.table = 165
                        bfIotConfigInfo.address = 24
                        firmwareVersionList.add(bfIotConfigInfo)
                        getSensorFirmwareVersion()
                    }
                }
            })
    }

    /**
     * Last step. Its result handling is in SensorFirmwareVersionCallback, which receives this view
     * model.
     */
    fun getSensorFirmwareVersion() {
        LogUtils.d(TAG, "获取传感器固件版本号信息")
        meterSession.call(
            CommandManager.getMeterCommands().meterRead(
                167,
                24,
                24
            )
        ).timeout(500)
            .enqueue(SensorFirmwareVersionCallback(this))
    }

    /**
     * 写仪表数据
     *
     * @param session
     * @param dataTable
     * @param dataAddress
     * @param data
     */
    fun writeDataToMeter(session: ISession, dataTable: Int, dataAddress: Int, data: ByteArray) {
        // Non-meter sessions are ignored with no result posted. On success both result LiveData
        // are set with setValue, which LiveData allows only on the main thread. On failure only
        // writeDataResult2 gets operation_failed, and only when the exception has a message.
        if (session !is MeterSession) {
            return
        }
        meterSession = session
        meterSession.call(
            CommandManager.getMeterCommands().meterWrite(dataTable, dataAddress, data)
        )
            .enqueue(object : SessionCallback<MeterWriteResult> {
                override fun onSuccess(
                    call: ISessionCall<MeterWriteResult>,
                    data: IResp<MeterWriteResult>
                ) {
                    val resultData: MeterWriteResult? = data.result
                    if (resultData != null) {
                        _writeDataResult.setValue(MetterResult<Int>(resultData!!.result));
                        _writeDataResult2.setValue(MyResult(resultData));
                    }
                }

                override fun onFailure(call: ISessionCall<MeterWriteResult>, e: Throwable) {
                    if (null != e.message) {
                        _writeDataResult2.setValue(MyResult(null, R.string.operation_failed));
                    }
                }
            })
    }

    /**
     * Same pattern for reads: dataSize bytes from dataAddress in dataTable. Every failure, with or
     * without a message, posts operation_failed.
     */
    fun readDataFromMeter(session: ISession, dataTable: Int, dataAddress: Int, dataSize: Int) {
        if (session !is MeterSession) {
            return
        }
        meterSession = session
        meterSession.call(
            CommandManager.getMeterCommands().meterRead(dataTable, dataAddress, dataSize)
        )
            .enqueue(object : SessionCallback<MeterReadResult> {
                override fun onSuccess(
                    call: ISessionCall<MeterReadResult>,
                    data: IResp<MeterReadResult>
                ) {
                    val resultData: MeterReadResult? = data.result
                    if (resultData != null) {
                        _readDataResult.setValue(MyResult(resultData))
                    }
                }

                override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                    _readDataResult.setValue(MyResult(null, R.string.operation_failed));
                }
            })
    }

    /**
     * Sends an event notification with the given table, address and payload. The response goes to
     * NotificationEventCallback, and nothing is posted to this view model's LiveData.
     */
    fun notificationEvent(session: ISession, dataTable: Int, dataAddress: Int, data: ByteArray) {
        if (session !is MeterSession) {
            return
        }
        meterSession = session
        meterSession.call(
            CommandManager.getMeterCommands().eventNotification(
                dataTable,
                dataAddress,
                data
            )
        )
            .enqueue(NotificationEventCallback())
    }
}
