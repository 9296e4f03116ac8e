/*
 * Shows live ride data for one selected vehicle and sends its commands over BLE or the network,
 * choosing the path from the device's typeKey. BLE status (refresh events 36, 48 and 53), MQTT
 * messages (event 15) and the server LiveData observed in initSubscribe all write the same string
 * fields. setRideData then paints those fields, and broadcastRideData republishes them as sticky
 * event 12. Per-device state such as ride status, lock status and the mile flag lives in SpUtils
 * under mac-prefixed keys, so every path reads and writes those keys instead of keeping its own
 * copy. Lifecycle-sensitive work is queued as companion message codes on a main-looper handler.
 */
package com.calvadex.commonui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.AlarmBellDialog
import com.calvadex.commonui.dialog.FaultAlarmDialog
import com.calvadex.commonui.dialog.FenceAlarmDialog
import com.calvadex.commonui.dialog.FirmwareUpgradeDialog
import com.calvadex.commonui.dialog.GoalAchievedDialog
import com.calvadex.commonui.dialog.HintDialog
import com.calvadex.commonui.dialog.NewMobileAlarmDialog
import com.calvadex.commonui.dialog.RemindAutoOffDialog
import com.calvadex.commonui.dialog.RideEndDialog
import com.calvadex.commonui.dialog.RideStartDialog
import com.calvadex.commonui.dialog.RidingGoalDialog
import com.calvadex.commonui.dialog.TurnOnTrackDialog
import com.calvadex.commonui.home.viewmodel.CableLockViewModel
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.network.bean.DeviceStatusBean
import com.calvadex.commonui.network.bean.LockStatusBean
import com.calvadex.commonui.network.bean.RemindBean
import com.calvadex.commonui.network.bean.RemindJsonDataBean
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonui.personal.VehicleMaintenanceActivity
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.dialog.SelectTypeWindow
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.event.DeviceListEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.DeviceListResult
import com.calvadex.commonutils.network.bean.DeviceRideData
import com.calvadex.commonutils.network.bean.DeviceSettingData
import com.calvadex.commonutils.network.bean.EndRideBean
import com.calvadex.commonutils.network.bean.LastRideDataBean
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.network.bean.MeterBleResponse
import com.calvadex.commonutils.network.bean.PushBean
import com.calvadex.commonutils.network.bean.ReportingNavData
import com.calvadex.commonutils.network.bean.StartRideBean
import com.calvadex.commonutils.utils.AuxiliaryLocationUtils
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.MQTTUtils
import com.calvadex.commonutils.utils.OpenLocationUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.ShareUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.commonutils.utils.scan.ScanUtils
import com.calvadex.commonutils.viewmodel.NavigationMapUpdateViewModel
import com.calvadex.map.network.bean.LocationInfo
import com.calvadex.map.utils.LocationInfoListener
import com.calvadex.map.utils.MapUtils
import com.calvadex.map.utils.RideLocationUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.soltavex.support.ble.protocol.bloom.model.BloomResult
import com.soltavex.support.ble.utils.BufferBuilder2
import com.soltavex.support.ble.utils.HexString
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList
import kotlinx.android.synthetic.main.fragment_vehicle_child_1.view.*

class VehicleChildFragment1 : BaseFragment(), RealTimeProcess.RealtimeProcessListener {
    // Each alarm dialog below is created on first use and then kept. Its show method reuses the
    // kept instance and only refreshes the data when the dialog is already on screen, so repeated
    // alarms never stack several dialogs.
    private var newMobileDialog :NewMobileAlarmDialog? = null
    private var firmwareUpgradeDialog :FirmwareUpgradeDialog? = null
    private var fenceDialog :FenceAlarmDialog? = null
    private var faultAlarmDialog :FaultAlarmDialog? = null
    private var remindAutoOffDialog: RemindAutoOffDialog? = null
    private var rideStartDialog: RideStartDialog? = null
    private var alarmReceiver: AlarmReceiver? = null
    private var isReportTargetKilometer = false
    private var isReportTargetTime = false
    // Makes reportLowBattery queue REPORT_LOW_BATTERY once per connection. stopReportLowBattery
    // clears it on a BLE disconnect, so the next low value reports again.
    private var isReportLowBattery = false
    // For a fault code equal to mVehicleErrorCode, reportErrorCode repeats the report only while
    // this flag and isErrorRepeatReminder are both true. It sets this flag back to false after
    // each repeat, so every repeat needs it set again from outside.
    var isSendErrorInterval = false
    private var setType = 0          //设置类型
    // Ride distance that broadcastRideData builds up from small steps between BLE mileage
    // readings. clearMapRideData sets it back to 0.
    private var totalDistance = 0.0 //当前骑行总里程
    // While true, setScooterConfig refuses light, gear and mode changes and shows a please-unlock
    // toast instead. It is updated by switchLock, bleDataReport, getRideData (only while not
    // connected) and MQTT event types 18 and 19 (only while not connected).
    private var curentAntiTheftMode = false    /// 当前的防盗状态
    var isErrorRepeatReminder = false
    var currentRideLightStatus = false //当前骑行灯光状态
    // Holds 255 when meter cmd 74 reports WALK or 13. setRideData then blanks the gear number and
    // shows the eco image, and addGear and subGear treat 255 as a special case.
    var currentRideGear = 0  //当前骑行档位
    // Upper limit that addGear checks for the three SoofunEBike types. It comes from BLE
    // info.totalGear or from meter cmd 114.
    private var totalGear = 0          //档位总数
    private var currentSportModel = 0 //当前骑行助力模式
    // Set to 0 by showGoDialog and closeRideStartDialog. A TurnOnTrackDialog confirm closes the
    // start dialog when this is 1 and otherwise sets it to 2.
    private var rideStartSettingStatus = 0

    // Created in initView. initListener registers click listeners on it, so initView has to run
    // first.
    lateinit var remindAdapter: HomeRemindAdapter
    val mileageArray = arrayListOf("0.5", "1", "2", "5", "10", "20")
    val timeArray = arrayListOf("0.01", "0.5", "1", "2", "3", "5", "10")
    private val menuKey = ArrayList<String>()


    // Ride goals loaded from SpUtils by showRideTarget. checkDevice and showRideEndDialog set both
    // back to 0.0.
    var timeTarget = 0.0
    var mileageTarget = 0.0
    //使用时长 秒
    var useTimestamp = 0L
    // The last fault code passed to reportErrorData. handlerBLeDisconnected resets it to 0, so the
    // same code is reported once more after a reconnect.
    private var mVehicleErrorCode = 0

    // True from initView until onStop or one of the disconnected, no-support, not-found or ready
    // device events. connectBle stores it as is_unlock, so connection toasts and the connecting
    // dialog appear for the first automatic connect but not for later silent reconnects.
    private var isFirst = true
    // Gates showFirmwareUpgradeDialog. Either button on that dialog clears it. A manual connect in
    // bleConnectOrDisconnectEvents sets it again, so one prompt can appear per user-started
    // connection.
    private var isShowUpgradeDialog = true

    // Two-digit strings written by getTotalRideTime and shown by setRideData as the total ride
    // hours and minutes.
    var totalRideTime_h = "00" //总骑行时长小时
    var totalRideTime_m = "00" //总骑行时长分钟

    // "-1" marks an unknown starting mileage. broadcastRideData uses it to seed totalDistance only
    // when it is 0 or above. handlerLastRideData replaces it, and clearMapRideData puts "-1" back.
    private var startTotalMileage = "-1" //骑行开始总里程
    private var endTotalMileage = "0.00"
    private var startTotalCalorie = "0" //骑行开始总卡路里
    private var endTotalCalorie = "0"


    // Holds the hours-and-minutes text that getTotalRideTime returns, for example 01h30m.
    private var totalRideTime = "00:00"
    private var currentRideTime_h = "00" //单次骑行小时
    private var currentRideTime_m = "00" //单次骑行分钟
    // Sent unchanged in the event 12 payload. No code in this class writes it, so it keeps
    // whatever an outside caller stores.
    var currentRideTime = "00:00" //当前骑行时间
    private var currentRidePower = "0"  //当前功率
    private var currentRideSpeed = "0.00" // 当前速度
    // Single-trip mileage in km. broadcastRideData compares each new value with lastRideDistance
    // to add small steps to totalDistance.
    var currentRideDistance = "0.00" //单次里程

    // Display data
    private var totalMileage = "0" //总里程
    private var averageSpeed = "0.00" //平均速度
    private var maxSpeed = "0.00" //最大速度
    var calories = "0" //卡路里
    private var totalCalories = "0" //总卡路里
    private var currentGpsNumber = "0" // Current number of GPS
    private var currentSignalNumber = "0" // Current number of signals
    // "--" marks a value with nothing to show. synchronousData sends it to the server as 65535,
    // and both the metric and mile views display it as it is.
    private var emainingMileage = "--" //剩余里程
    // Ride duration taken from BLE ridingTime, the server record or MQTT rideInfo, and sent
    // unchanged by synchronousData.
    private var duration = "0" //骑行时长
    //地图部分数据--------------
    private var mapRideDistance = "0.00" //地图单次骑行里程
    // These map-trip values are computed by broadcastRideData only while the device is connected
    // and riding. showRideEndDialog shows them, uploadRideData uploads them, and clearMapRideData
    // resets them after a ride ends.
    private var mapMaxSpeed = "0.00" //地图单次最大速度
    private var mapAverageSpeed = "0.00" //地图单次平均速度
    private var mapCalories = "0" //地图单次卡路里
    // The currentRideDistance that broadcastRideData saw on its previous call. Each call therefore
    // measures only the step since then.
    private var lastRideDistance = "0.00"  //最后一次骑行里程

    // 里程单位
    // Value is displayed in km/h default is true
    private var isKmh = true




    /**
     * While null, every action below does nothing because each one branches on its typeKey.
     * Null deviceBean makes every per-device SpUtils key fall back to an empty mac prefix, for
     * example "_ride_status".
     */
    internal var deviceBean: DeviceBean? = null

    // Replaced by every type 0 DeviceListEvent. It is handed to the alarm and upgrade dialogs, and
    // refreshDeviceStatus updates its entries by mac.
    private var deviceList = ArrayList<DeviceBean>()
    // Rebuilt from each firmware list result. Version results are later matched to its entries by
    // table.
    private var versionInfoList = ArrayList<VersionInfoBean>()


    // Created in initData with this fragment as listener. Refresh events 0 and 57 destroy the
    // process.
    private var logsProcess: RealTimeProcess? = null

    // Handler on the main looper that receives the companion message codes. clearHandler and
    // several refresh branches remove pending messages by code, so each code value identifies one
    // kind of work.
    internal val handler = VehicleChildFragmentHandler(this, Looper.getMainLooper())


    // Each view model is built lazily on first access with a factory made from context!!. None of
    // them may be touched before the fragment is attached, or the !! throws.
    internal val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this!!.context!!)).get(DeviceViewModel::class.java)
    }
    val scooterViewModel: ScooterViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this!!.context!!)
        ).get(ScooterViewModel::class.java)
    }
    private val cableLockViewModel: CableLockViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this!!.context!!)
        ).get(CableLockViewModel::class.java)
    }
    private val personalViewModel: PersonalViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this!!.context!!)
        ).get(PersonalViewModel::class.java)
    }

    private val naviMapViewModel: NavigationMapUpdateViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this!!.context!!)
        ).get(NavigationMapUpdateViewModel::class.java)
    }

    // The synthetic properties read in initView and initFont, such as remind_list and speed_tv,
    // come from this layout.
    override fun setLayoutViewId(): Int {
        return R.layout.fragment_vehicle_child_1
    }

    // Registers on the event bus here, so sticky DeviceListEvent and CommonEvent posts reach
    // deviceList and refresh as soon as the view exists. onDestroy unregisters. isFirst is set to
    // true again on every new view.
    override fun initView() {
        isFirst = true
        BusUtils.register(this)
        initFont()
        requireView().remind_list.layoutManager = LinearLayoutManager(getContext()!!, LinearLayoutManager.VERTICAL, false)
        remindAdapter = HomeRemindAdapter()
        requireView().remind_list.adapter = remindAdapter

        // ProgressBar.min exists only from API 26, and 0 is already the default below that. The
        // range 0 to 100 matches the integer proportion that userRankingResult writes as progress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireView().ranking_progress.min = 0
        }
        requireView().ranking_progress.max = 100
    }


    // Applies the Number font to every numeric TextView on the card. requireView() throws if this
    // runs without a view.
    private fun initFont() {
        PublicUtils.setFont(getContext()!!, requireView().speed_tv, "Number")
        PublicUtils.setFont(getContext()!!, requireView().recharge_mileage_tv, "Number")
        PublicUtils.setFont(getContext()!!, requireView().power_tv, "Number")
        PublicUtils.setFont(getContext()!!, requireView().single_mileage_tv, "Number")

        PublicUtils.setFont(getContext()!!, requireView().gear_tv, "Number")
        PublicUtils.setFont(getContext()!!, requireView().max_speed_tv, "Number")
        PublicUtils.setFont(getContext()!!, requireView().average_speed_tv, "Number")
        PublicUtils.setFont(getContext()!!, requireView().total_mileage_tv, "Number")

        PublicUtils.setFont(getContext()!!, requireView().ride_time_h_tv, "Number")
        PublicUtils.setFont(getContext()!!, requireView().ride_time_m_tv, "Number")
        PublicUtils.setFont(getContext()!!, requireView().calories_tv, "Number")
        PublicUtils.setFont(getContext()!!, requireView().todays_mileage_tv, "Number")
        PublicUtils.setFont(getContext()!!, requireView().todays_mileage_ranking_tv, "Number")
    }

    // startTimer re-queues the ride clock if the device is marked as riding. connectBle then
    // reconnects, and it shows connection feedback only while isFirst is still true.
    override fun onResume() {
        super.onResume()
        startTimer()
        connectBle(isFirst)
    }

    // After the first stop, each later resume reconnects without toasts, because connectBle writes
    // is_unlock from isFirst.
    override fun onStop() {
        super.onStop()
        isFirst = false
    }

    // Clearing isUpgrading lets refresh event 45 forward navigation data to the meter again.
    override fun onStart() {
        super.onStart()
        scooterViewModel.isUpgrading = false
    }


    // The host activity must be an AppCompatActivity, because both view models receive it through
    // a cast. The receiver registered below is unregistered in onDestroy.
    override fun initData() {
        scooterViewModel.appContext = context!! as AppCompatActivity
        naviMapViewModel.appContext = context!! as AppCompatActivity
        logsProcess = RealTimeProcess(this)
        //初始化广播
        val filter = IntentFilter()
        // AlarmReceiver handles location_alarm_action while a connected device is riding. The
        // three screen actions only toggle AuxiliaryLocationUtils.isScreenOn.
        filter.addAction("location_alarm_action")
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        alarmReceiver = AlarmReceiver()
        context?.registerReceiver(alarmReceiver, filter)
    }

    override fun initListener() {
        // Pull-to-refresh stays enabled only while the app bar is fully expanded. There the offset
        // is 0; any collapse gives a negative offset and turns refresh off, so the two gestures do
        // not compete.
        requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe).setOnRefreshListener(RefreshListener)
        requireView().findViewById<AppBarLayout>(R.id.app_bar_layout)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe).isEnabled = verticalOffset >= 0
            })
        requireView().findViewById<LinearLayout>(R.id.alarm_bell_layout).setOnClickListener {
            showAlarmBellDialog()
        }
        requireView().findViewById<ImageView>(R.id.vehicle_img).setOnClickListener {
            VehicleInfoActivity.start(context!!, deviceBean)
        }
        requireView().findViewById<LinearLayout>(R.id.connect_layout).setOnClickListener {
            bleConnectOrDisconnectEvents()
        }
        requireView().findViewById<LinearLayout>(R.id.more_layout).setOnClickListener {
            moreClick()
        }
        requireView().findViewById<LinearLayout>(R.id.light_layout).setOnClickListener(LightClickListener(this))
        requireView().findViewById<LinearLayout>(R.id.model_layout).setOnClickListener {
            setSportModel()
        }
        requireView().findViewById<LinearLayout>(R.id.unlock_layout).setOnClickListener {
            switchLock()
        }
        requireView().findViewById<LinearLayout>(R.id.standby_layout).setOnClickListener {
            switchMachine()
        }
        requireView().findViewById<ImageView>(R.id.share_img).setOnClickListener {
            // A device must be selected, because deviceBean!! throws while it is null.
            DeviceSharingActivity.start(context!!, deviceBean!!)
        }
        requireView().findViewById<LinearLayout>(R.id.gear_sub_layout).setOnClickListener(GearSubClickListener(this))
        requireView().findViewById<LinearLayout>(R.id.gear_add_layout).setOnClickListener(GearAddClickListener(this))
        requireView().findViewById<LinearLayout>(R.id.unfold_layout).setOnClickListener {
            rideDateUnfoldCLick()
        }
        requireView().findViewById<LinearLayout>(R.id.ranking_more_layout).setOnClickListener {
            RankingActivity.start(context!!, deviceBean)
        }
        requireView().findViewById<LinearLayout>(R.id.ranking_progress_layout).setOnClickListener {
            RecordActivity.start(context!!, deviceBean)
        }
        requireView().findViewById<ImageView>(R.id.msg_img).setOnClickListener {
            // Switches the message icon back from the pressed image that refresh event 9 sets.
            requireView().findViewById<ImageView>(R.id.msg_img).setImageResource(R.drawable.msg_img)
            NewsActivity.start(context!!, deviceBean)
        }
        requireView().findViewById<ImageView>(R.id.remind_edit).setOnClickListener {
            // The first item's isEdit decides the new state for every item, so a mixed list ends
            // up uniform. An empty list is left alone.
            if (!remindAdapter.data.isEmpty()) {
                val isEdit = remindAdapter.data[0].isEdit
                remindAdapter.data.forEach {
                    it.isEdit = !isEdit
                }
                remindAdapter.notifyDataSetChanged()
            }
        }
        // Taps on the delete image and the click text of a row go to RemindItemChildClickListener.
        // Taps elsewhere on the row use the item click listener below.
        remindAdapter.addChildClickViewIds(R.id.delete_img, R.id.click_tv)
        remindAdapter.setOnItemChildClickListener(RemindItemChildClickListener(this))
        // Type 1 opens power details and passes the power and remaining-mileage texts currently on
        // screen. Type 4 opens maintenance. Other types do nothing. Any exception, such as a stale
        // position, is only printed.
        remindAdapter.setOnItemClickListener { _, view, position ->
            try {
                val bean = remindAdapter.getItem(position)
                when (bean.type) {
                    "1" -> {
                        PowerDetailsActivity.start(
                            context!!,
                            deviceBean,
                            requireView().findViewById<TextView>(R.id.power_tv).text.toString(),
                            requireView().findViewById<TextView>(R.id.recharge_mileage_tv).text.toString()
                        )
                    }
                    "4" -> {
                        VehicleMaintenanceActivity.start(activity!!)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    // Deletes the first remind of type 2 it finds, using that remind's lockId and type, and stops
    // there. Called when no firmware entry has a new version name, and on refresh event 49.
    private fun checkDeleteRemindFirmwareUpgradeHint() {
        for (bean in remindAdapter.data) {
            if (bean.type == "2") {
                deviceViewModel.deleteRemind(
                    bean.lockId ?: "",
                    bean.type ?: ""
                )
                break
            }
        }
    }

    // Does nothing unless location is turned on. The settings screen opened depends on typeKey,
    // and other types open nothing.
    private fun moreClick() {
        if (!OpenLocationUtils.isOpenLocation(context!!)) return
        deviceBean?.let {
            when (it.typeKey) {
                "SoofunEBike_Ble_V1", "SoofunEBike_Circle_Ble_V1", "SoofunEBike_V1" -> {
                    DeviceSettingActivity.start(context!!, it)
                }
                "SoofunBleBike_V1" -> {
                    DeviceNewSettingActivity.start(context!!, it)
                }
            }
        }
    }

    // Toggles the extra ride data panel and swaps its arrow icon to match the new visibility.
    private fun rideDateUnfoldCLick() {
        if (requireView().findViewById<LinearLayout>(R.id.unfold_data_layout).visibility == View.GONE) {
            requireView().findViewById<LinearLayout>(R.id.unfold_data_layout).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.unfold_img).setImageResource(R.drawable.pack_up)
        } else {
            requireView().findViewById<LinearLayout>(R.id.unfold_data_layout).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.unfold_img).setImageResource(R.drawable.unfold)
        }
    }


    // Starts an automatic connection for the selected device unless location is off or the device
    // is already connected. isShow is stored as is_unlock, which onDeviceEvent reads to decide
    // whether to show toasts. The two BLE bike types connect through CalvadexBLEProxy with their
    // own MTU constant. The other types connect through DeviceManager with the stored password.
    private fun connectBle(isShow: Boolean) {
        if (!OpenLocationUtils.isOpenLocation(context!!)) return
        deviceBean?.let {
            SpUtils.putSp("is_unlock", isShow)
            when (it.typeKey) {
                "Cable_Lock_Ble_V1" -> {
                    if (DeviceManager.isConnect(it.mac)) {
                        return
                    }
                    //自动连接
                    DeviceManager.connect(it.mac, it.password, it.typeKey ?: "")
                }
                "SoofunBleBike_V1" -> {
                    //自动连接
                    if (CalvadexBLEProxy.isConnect(it.mac)) {
                        return
                    }
                    CalvadexBLEProxy.connect(it.mac, CalvadexBLEProxy.BLE_CAN_MTU_SIZE)

                }
                "SoofunBleBike_UART_V1" -> {
                    //自动连接
                    if (CalvadexBLEProxy.isConnect(it.mac)) {
                        return
                    }
                    CalvadexBLEProxy.connect(it.mac, CalvadexBLEProxy.BLE_UART_MTU_SIZE)

                }

                "SoofunEBike_Ble_V1" -> {
                    if (DeviceManager.isConnect(it.mac)) {
                        return
                    }
                    //自动连接
                    DeviceManager.connect(it.mac, it.password, it.typeKey ?: "")
                }

                "SoofunEBike_V1" -> {
                    if (DeviceManager.isConnect(it.mac)) {
                        return
                    }
                    //自动连接
                    DeviceManager.connect(it.mac, it.password, it.typeKey ?: "")
                }

                "SoofunEBike_Circle_Ble_V1" -> {
                    if (DeviceManager.isConnect(it.mac)) {
                        return
                    }
                    //自动连接
                    DeviceManager.connect(it.mac, it.password, it.typeKey ?: "")
                }
            }
        }
    }

    //设置灯光
    fun setLight(lightStatus: Boolean) {
        // The three SoofunEBike types go through setScooterConfig with 1 for on and 2 for off, and
        // the other two arguments set to 0. The two BLE bike types send command 163 with 0 for on
        // and 1 for off, and only while CalvadexBLEProxy reports the mac as connected. Other types
        // do nothing.
        this.deviceBean?.let {
            when (it.typeKey) {
                "SoofunEBike_Circle_Ble_V1" -> {
                    setScooterConfig(
                        if (lightStatus) 1 else 2,
                        0,
                        0
                    )
                }
                "SoofunBleBike_V1" -> {
                    if (CalvadexBLEProxy.isConnect(this.deviceBean?.mac ?: "")) {
                        CalvadexBLEProxy.sendCmd(
                            163,
                            if (lightStatus) 0 else 1
                        )
                    }
                }
                "SoofunBleBike_UART_V1" -> {
                    if (CalvadexBLEProxy.isConnect(this.deviceBean?.mac ?: "")) {
                        CalvadexBLEProxy.sendUartCmd(
                            163,
                            if (lightStatus) 0 else 1
                        )
                    }
                }
                "SoofunEBike_Ble_V1" -> {
                    setScooterConfig(
                        if (lightStatus) 1 else 2,
                        0,
                        0
                    )
                }
                "SoofunEBike_V1" -> {
                    setScooterConfig(
                        if (lightStatus) 1 else 2,
                        0,
                        0
                    )
                }
            }
        }
    }



    /**
     * 挡位切换 加
     */
    internal fun addGear(currentGear:Int){
        // For the three SoofunEBike types, gear 255 sends drive 0. A lower gear steps up by one
        // until it reaches totalGear: with totalGear 5, gear 2 sends 3 and gear 5 sends nothing.
        // The BLE bike types leave the stepping to CalvadexBLEProxy and ignore currentGear.
        when(deviceBean?.typeKey){
            "SoofunEBike_Ble_V1" -> {
                if(currentGear == 255){
                    setScooterConfig(0,0,0)
                } else if(currentGear < totalGear){
                    setScooterConfig(0,currentGear + 1,0)
                }
            }
            "SoofunEBike_Circle_Ble_V1" -> {
                if(currentGear == 255){
                    setScooterConfig(0,0,0)
                } else if(currentGear < totalGear){
                    setScooterConfig(0,currentGear + 1,0)
                }
            }
            "SoofunEBike_V1" -> {
                if(currentGear == 255){
                    setScooterConfig(0,0,0)
                } else if(currentGear < totalGear){
                    setScooterConfig(0,currentGear + 1,0)
                }
            }
            "SoofunBleBike_V1" ->{
                CalvadexBLEProxy.addGear()
            }
            "SoofunBleBike_UART_V1" ->{
                CalvadexBLEProxy.addGearUart()
            }
        }
    }

    /**
     * 挡位切换 减
     */
    internal fun subGear(currentGear:Int){
        // For the three SoofunEBike types the gear steps down by one. Gear 0 and 255 send nothing,
        // so gear 1 sends drive 0. The BLE bike types delegate to CalvadexBLEProxy.
        when(deviceBean?.typeKey){
            "SoofunEBike_Ble_V1" ->{
                if(currentGear > 0 && currentGear != 0xFF) {
                    setScooterConfig(0,currentGear - 1,0)
                }
            }
            "SoofunEBike_Circle_Ble_V1" ->{
                if(currentGear > 0 && currentGear != 0xFF) {
                    setScooterConfig(0,currentGear - 1,0)
                }
            }
            "SoofunEBike_V1" ->{
                if(currentGear > 0 && currentGear != 0xFF) {
                    setScooterConfig(0,currentGear - 1,0)
                }
            }
            "SoofunBleBike_V1" ->{
                CalvadexBLEProxy.subGear()
            }
            "SoofunBleBike_UART_V1" ->{
                CalvadexBLEProxy.subGearUart()
            }
        }
    }

    /**
     * 运动模式选择
     */
    private fun setSportModel(){
        // The three SoofunEBike types offer three modes and SoofunBleBike_V1 offers two, which it
        // passes to setSportMode as the plain index. Other types, including the UART bike, open no
        // picker. currentSportModel preselects the entry.
        val sportModelList = mutableListOf<String>()
        when(deviceBean?.typeKey){
            "SoofunEBike_Ble_V1" -> {
                sportModelList.add(getString(R.string.eco))
                sportModelList.add(getString(R.string.sport))
                sportModelList.add(getString(R.string.normal))
                SelectTypeWindow(activity,requireView().findViewById(R.id.model_layout),sportModelList,
                    "",getString(R.string.select_mode), object : SelectTypeWindow.SelectTypeWindowCall{
                        override fun typeCall(type: String, value: Int) {
                            // value is the index of the picked entry: eco 0, sport 1, normal 2;
                            // it goes one up, as 0 means "no mode" there.
                            setScooterConfig(0,0,value + 1)
                        }
                    },true,currentSportModel)
            }
            "SoofunEBike_Circle_Ble_V1" -> {
                sportModelList.add(getString(R.string.eco))
                sportModelList.add(getString(R.string.sport))
                sportModelList.add(getString(R.string.normal))
                SelectTypeWindow(activity,requireView().findViewById(R.id.model_layout),sportModelList,
                    "",getString(R.string.select_mode), object : SelectTypeWindow.SelectTypeWindowCall{
                        override fun typeCall(type: String, value: Int) {
                            setScooterConfig(0,0,value + 1)
                        }
                    },true,currentSportModel)
            }
            "SoofunEBike_V1" -> {
                sportModelList.add(getString(R.string.eco))
                sportModelList.add(getString(R.string.sport))
                sportModelList.add(getString(R.string.normal))
                SelectTypeWindow(activity,requireView().findViewById(R.id.model_layout),sportModelList,
                    "",getString(R.string.select_mode), object : SelectTypeWindow.SelectTypeWindowCall{
                        override fun typeCall(type: String, value: Int) {
                            setScooterConfig(0,0,value + 1)
                        }
                    },true,currentSportModel)
            }
            "SoofunBleBike_V1" ->{
                sportModelList.add(getString(R.string.eco))
                sportModelList.add(getString(R.string.sport))
                SelectTypeWindow(activity,requireView().findViewById(R.id.model_layout),sportModelList,
                    "",getString(R.string.select_mode), object : SelectTypeWindow.SelectTypeWindowCall{
                        override fun typeCall(type: String, value: Int) {
                            CalvadexBLEProxy.setSportMode(value)
                        }
                    },true,currentSportModel)
            }
        }
    }

    /**
     * 电子锁蓝牙开关锁
     */
    private fun switchLock(){
        // For the three SoofunEBike types this toggles anti-theft mode. The change is refused with
        // a hint while the ride status key is 1 or the last speed is above 0. A connected cable
        // lock is unlocked through its view model. Location must be on first.
        if (!OpenLocationUtils.isOpenLocation(requireContext())) return
        deviceBean?.apply {
            when(typeKey){
                "SoofunEBike_Ble_V1","SoofunEBike_Circle_Ble_V1","SoofunEBike_V1"->{
                    // "1" is the riding value that startRideResult and MQTT event 137 write under
                    // this key.
                    val speedStatus = SpUtils.getStringNotSp(String.format("%s_ride_status",mac?:""))=="1"
                    if (speedStatus || PublicUtils.toDouble(currentRideSpeed) > 0){
                        HintDialog (context).apply{
                            setContent(getString(R.string.unlockable_hint))
                            show()
                        }
                    }else{
                        // 发指令给主控设置防盗模式。
                        if(DeviceManager.isConnect(mac)) {
                            // If no session exists for the mac, switchLock returns without writing
                            // or syncing anything.
                            val session = DeviceManager.getSession(mac) ?: return
                            // Both writes carry the inverse of the current flag: 1 when turning
                            // the mode on and 0 when turning it off.
                            scooterViewModel.writeDataToMeter(session, 16, 89,
                                BufferBuilder2().putU8(if (!curentAntiTheftMode) 1 else 0).buffer()
                                )
                            // 发指令给主控设置电话告警开关。
                            scooterViewModel.writeDataToMeter(session, 16, 58,
                                BufferBuilder2().putU8(if (!curentAntiTheftMode) 1 else 0).buffer()
                                )
                            // The flag is flipped only after both writes, so the server map below
                            // carries the new state. warnAllSwitch is added only when turning on.
                            curentAntiTheftMode = !curentAntiTheftMode
                            val map = HashMap<String, String>()
                            map["imei"] = imei ?: ""
                            map["antiTheft"] = if (curentAntiTheftMode) "1" else "0"
                            map["warnMove"] = if (curentAntiTheftMode) "1" else "0"
                            if (curentAntiTheftMode) {
                                map["warnAllSwitch"] = "1"
                            }
                            deviceViewModel.synchronousData(map)
                        } else{
                            // In this offline branch the local flag is not flipped. It changes
                            // later through ride data or MQTT event types 18 and 19.
                            // networkAntiTheftSwitch gets 2 while the flag is on and 1 while it is
                            // off.
                            if (!curentAntiTheftMode) {
                                val map = HashMap<String, String>()
                                map["imei"] = imei ?: ""
                                map["warnAllSwitch"] = "1"
                                deviceViewModel.synchronousData(map)
                            }
                            deviceViewModel.networkAntiTheftSwitch(imei ?: "",if (curentAntiTheftMode) "2" else "1")
                        }
                    }
                }
                "Cable_Lock_Ble_V1" -> {
                    if(DeviceManager.isConnect(mac)){
                        cableLockViewModel.unlock(requireContext(),deviceViewModel,this)
                    }
                }
            }
        }

    }

    /**
     * 电机蓝牙开关锁
     */
    private fun switchMachine(){
        if (!OpenLocationUtils.isOpenLocation(requireContext())) return
        deviceBean?.apply {
            when(typeKey){
                "SoofunEBike_Ble_V1","SoofunEBike_Circle_Ble_V1","SoofunEBike_V1"->{
                    // Reads the value that checkDevice caches from deviceBean.status. 1 leads to
                    // connectUnlock(2), and any other value leads to connectUnlock(1).
                    val lockStatus = SpUtils.getIntNotSp(String.format("%s_lock_status",deviceBean?.mac ?: ""))
                    if(lockStatus ==1){
                        if(DeviceManager.isConnect(mac)) {
                            if(PublicUtils.toDouble(currentRideSpeed) > 0){
                                HintDialog(context).apply{
                                    setContent(getString(R.string.network_shutdown_prompt))
                                    show()
                                }
                                return
                            }
                            // connectUnlock checks typeKey again, so only the three SoofunEBike
                            // types go on to the view model.
                            connectUnlock(2,this,true)
                        } else {
                            val speedStatus = SpUtils.getStringNotSp(String.format("%s_ride_status",mac?:""))=="1"
                            if (speedStatus || PublicUtils.toDouble(currentRideSpeed) > 0) {
                                HintDialog(context).apply {
                                    setContent(getString(R.string.network_shutdown_prompt))
                                    show()
                                }
                                return
                            } else{
                                connectUnlock(2,this,true)
                            }
                        }
                    }else{
                        if(DeviceManager.isConnect(mac)) {
                            connectUnlock(1,this,true)
                        }else{
                            PromptDialog(requireContext()).apply {
                                setTitle(getString(R.string.hint))
                                setContent(getString(R.string.network_boot_prompt))
                                isShowCancel(true)
                                setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                                    override fun onConfirm() {
                                        // Uses deviceBean!! at confirm time, because inside this
                                        // dialog scope this refers to the PromptDialog, not the
                                        // device.
                                        connectUnlock(1,deviceBean!!,true)
                                    }

                                    override fun onCancel() {

                                    }
                                })
                                show()
                            }
                        }
                    }
                }
                "SoofunBleBike_V1" -> {
                }
            }

        }

    }

    /**
     * 蓝牙或网络操作:
     * type:1 开机（解锁）
     * type:2 关机（上锁）
     */
    private fun connectUnlock(type:Int,deviceBean: DeviceBean,isShow:Boolean){
        // Writes is_unlock before the view model starts any connection, so onDeviceEvent shows
        // feedback for it. Type 1 goes to networkAndBleUnlock; any other value goes to
        // networkAndBleLock.
        SpUtils.putSp("is_unlock",isShow)
        when(deviceBean.typeKey){
            "SoofunEBike_Ble_V1","SoofunEBike_Circle_Ble_V1","SoofunEBike_V1"->{
                if(type ==1){ // 开机（解锁）
                    scooterViewModel.networkAndBleUnlock(requireContext(),deviceViewModel,deviceBean)
                }else{ // 关机（上锁）
                    scooterViewModel.networkAndBleLock(requireContext(),deviceViewModel,deviceBean)
                }
            }
        }
    }

    /**
     * 上报里程、时间数据
     */
    private fun rideStatusReport(status:Int){
        // Clears both target flags, then writes status to meter register 128 if the SoofunEBike
        // device is connected. 1 is sent after a ride starts and 0 after it ends. When not
        // connected, only the flags change.
        isReportTargetKilometer = false
        isReportTargetTime = false
        deviceBean?.run {
            when(typeKey){
                "SoofunEBike_Ble_V1","SoofunEBike_Circle_Ble_V1","SoofunEBike_V1"->{
                    if(DeviceManager.isConnect(mac)){
                        val session = DeviceManager.getSession(mac) ?: return
                        scooterViewModel.writeDataToMeter(session,16,128,
                             BufferBuilder2().putU8(status).buffer()
                            )
                    }
                }
                "SoofunBleBike_V1"->{
                }
            }
        }
    }

    /**
     * ====================================    手机蓝牙操作    ====================================
     */
    private fun bleConnectOrDisconnectEvents(){
        // Location must be on. If Bluetooth is off, this tap only asks to enable it and connects
        // nothing. Otherwise it connects a disconnected device, showing the connecting dialog and
        // re-arming the upgrade dialog, or disconnects a connected one. is_unlock is set to true
        // first, so the device events that follow show toasts.
        if (!OpenLocationUtils.isOpenLocation(requireContext())) return
        if (!ScanUtils.isEnable()) { // 蓝牙未打开
            ScanUtils.enableBluetooth()
        } else{//蓝牙已经打开
            deviceBean?.run {
                SpUtils.putSp("is_unlock",true)
                when(typeKey){
                    "SoofunEBike_Ble_V1","SoofunEBike_Circle_Ble_V1","SoofunEBike_V1"->{
                        if(!DeviceManager.isConnect(mac)) {
                            isShowUpgradeDialog = true
                            BLEConnectDialog.show(context, getString(R.string.connecting))
                            DeviceManager.connect(mac,password,typeKey?:"")
                        } else{
                            DeviceManager.disconnect(mac)
                        }
                    }
                    "SoofunBleBike_V1" -> {
                        if(!CalvadexBLEProxy.isConnect(mac)){
                            isShowUpgradeDialog = true
                            BLEConnectDialog.show(context, getString(R.string.connecting))
                            CalvadexBLEProxy.connect(mac,CalvadexBLEProxy.BLE_CAN_MTU_SIZE)
                        }else{
                            CalvadexBLEProxy.disconnect(mac)
                        }
                    }
                    "SoofunBleBike_UART_V1" ->{
                        if(!CalvadexBLEProxy.isConnect(mac)){
                            isShowUpgradeDialog = true
                            BLEConnectDialog.show(context, getString(R.string.connecting))
                            CalvadexBLEProxy.connect(mac,CalvadexBLEProxy.BLE_UART_MTU_SIZE)
                        }else{
                            CalvadexBLEProxy.disconnect(mac)
                        }
                    }
                    "Cable_Lock_Ble_V1" ->{
                        if(!DeviceManager.isConnect(mac)) {
                            isShowUpgradeDialog = true
                            BLEConnectDialog.show(context, getString(R.string.connecting))
                            DeviceManager.connect(mac,password,typeKey?:"")
                        } else{
                            DeviceManager.disconnect(mac)
                        }
                    }
                }
            }
        }
    }

    // currentGpsNumber must be a decimal integer string for toInt. The count text is visible only
    // above 2, but the icon is always updated.
    private fun setGPSNum(){
        val lev = currentGpsNumber.toInt()
        requireView().findViewById<ImageView>(R.id.gps_img)?.run {
            setImageResource(DeviceManager.getGpsNumImg(currentGpsNumber))
        }
        requireView().findViewById<TextView>(R.id.gps_tv)?.run {
            text = currentGpsNumber
        }
        requireView().findViewById<TextView>(R.id.gps_tv)?.run {
            visibility = if (lev > 2) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun setSignalNum(){
        // currentSignalNumber must be a decimal integer string. Its count text is visible only
        // from 4 up.
        val lev = currentSignalNumber.toInt()
        requireView().findViewById<ImageView>(R.id.on_line_img)?.run {
            setImageResource(DeviceManager.getSignalNumImg(currentSignalNumber))
        }
        requireView().findViewById<TextView>(R.id.tv_on_line)?.run {
            text = currentSignalNumber
        }
        requireView().findViewById<TextView>(R.id.tv_on_line)?.run {
            visibility = if (lev < 4) View.INVISIBLE else View.VISIBLE
        }
    }

    // Every observer is tied to the fragment's lifecycle. Several only toast errors. Those with
    // success handling below drive the remind list, ranking, ride start and end, and firmware
    // checks.
    override fun initSubscribe() {
        deviceViewModel.saveTargetDataResult.observe(this, Observer { result ->
            result?.error?.let { error -> Kit.showErrorToast(error) }
        })
        deviceViewModel.reportTargetDataResult.observe(this, Observer { result ->
            result?.error?.let { error -> Kit.showErrorToast(error) }
        })
        deviceViewModel.addRemindResult.observe(this, Observer { result ->
            result?.error?.let { error -> Kit.showErrorToast(error) }
        })
        deviceViewModel.getRemindListResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                // jsonData is parsed into jsonDataBean when it is present. Items of type 2 are
                // parsed but left out of the list given to the adapter.
                it.success?.let { remindData ->
                    val remindList = ArrayList<RemindBean>()
                    for (remind in remindData) {
                        if (!TextUtils.isEmpty(remind.jsonData)) {
                            remind.jsonDataBean = (Gson().fromJson(remind.jsonData, RemindJsonDataBean::class.java))
                        }
                        if (remind.type != "2") {
                            remindList.add(remind)
                        }
                    }

                    remindAdapter.setList(remindList)
                }
            }
        })
        deviceViewModel.deleteRemindResult.observe(this, Observer { result ->
            result?.error?.let { error -> Kit.showErrorToast(error) }
        })
        deviceViewModel.userRankingResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                it.success?.let { rankingBean ->
                    val haveKmMile: Boolean =
                        SpUtils.getBooleanNotSp("${deviceBean?.mac ?: ""}_is_it_mile")
                    // Uses the per-mac mile flag. In miles, kilometerToMile converts the ranking
                    // steps, and a null steps value converts "0.00". In km, a null shows 0.
                    if (haveKmMile) {
                        requireView().findViewById<TextView>(R.id.todays_mileage_tv)?.let { mTV ->
                            mTV.text =
                                PublicUtils.kilometerToMile(
                                    rankingBean.ranking?.steps
                                        ?: "0.00"
                                )
                        }
                        requireView().findViewById<TextView>(R.id.todays_mileage_unit)
                            ?.let { mTV -> mTV.text = getString(R.string.mi) }
                    } else {
                        requireView().findViewById<TextView>(R.id.todays_mileage_tv)
                            ?.let { mTV -> mTV.text = rankingBean.ranking?.steps ?: "0" }
                        requireView().findViewById<TextView>(R.id.todays_mileage_unit)
                            ?.let { mTV -> mTV.text = getString(R.string.km) }
                    }
                    // The rank shows as N followed by the number, or N0 when the number is empty.
                    requireView().findViewById<TextView>(R.id.todays_mileage_ranking_tv).text =
                        "N" + if (!TextUtils.isEmpty(rankingBean.rankingNumber)) rankingBean.rankingNumber else "0"
                    // proportion must be an integer string. It fills the 0 to 100 bar that
                    // initView sets up, and an empty value gives 0.
                    requireView().findViewById<ProgressBar>(R.id.ranking_progress).progress =
                        if (!TextUtils.isEmpty(rankingBean.proportion)) rankingBean.proportion!!.toInt() else 0
                }
            }
        })

        deviceViewModel.reminderSwitchResult.observe(
            this,
            Observer { result ->
                result?.error?.let { error -> Kit.showErrorToast(error) }
            }
        )

        deviceViewModel.startRideResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                // Success first writes ride status 1, but handlerLastRideData overwrites that key
                // with the bean's own rideStatus. That value then decides between riding and
                // endRide. Afterwards the start dialog opens, 1 goes to the meter, auxiliary
                // location is switched on and event 54 is posted.
                it.success?.let { lastRideBean ->
                    SpUtils.putNotSp("${deviceBean?.mac ?: ""}_ride_status", "1")
                    handlerLastRideData(lastRideBean)
                    showGoDialog()
                    rideStatusReport(1)
                    AuxiliaryLocationUtils.isAuxiliaryLocation = true
                    BusUtils.post(CommonEvent(54, null))
                }
            }
        })

        deviceViewModel.getRideDataResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                // Rest-reminder and fence values are cached per mac only when present. The unit
                // always resolves to km or miles, is stored as the mile key and is posted as event
                // 43.
                it.success?.let { rideBean ->
                    // 设置留骑设置
                    rideBean.lockSet?.let { lockBean ->
                        if (!TextUtils.isEmpty(lockBean.sysRestRemind)) {
                            SpUtils.putNotSp(
                                "${deviceBean?.mac ?: ""}_rest_reminder",
                                lockBean.sysRestRemind.toString()
                            )
                        }
                        // 设置电围栏设置
                        if (!TextUtils.isEmpty(lockBean.warnArea)) {
                            SpUtils.putNotSp(
                                "${deviceBean?.mac ?: ""}_is_open_fence_alarm",
                                lockBean.warnArea.toString()
                            )
                        }
                        //单位
                        isKmh = if (!TextUtils.isEmpty(lockBean.unitSwitch)) {
                            // An empty unitSwitch counts as km. Otherwise only "0" means km, and
                            // the mile key stores the opposite of isKmh.
                            lockBean.unitSwitch == "0"
                        } else {
                            true
                        }
                        SpUtils.putNotSp("${deviceBean?.mac ?: ""}_is_it_mile", !isKmh)
                        BusUtils.post(CommonEvent(43, isKmh))

                        // Anti-theft state comes from the server only while not connected. While
                        // connected, bleDataReport sets it from BLE antiTheftStatus.
                        if (!DeviceManager.typeIsConnect(deviceBean)) {
                            // 防盗模式
                            curentAntiTheftMode = if (!TextUtils.isEmpty(lockBean.antiTheft)) {
                                lockBean.antiTheft == "1"
                            } else {
                                false
                            }
                            showAntiTheftStatus(curentAntiTheftMode)
                        }

                        // gear must be an integer string. An empty value gives 0.
                        currentRideGear = if (!TextUtils.isEmpty(lockBean.gear)) {
                            lockBean.gear!!.toInt()
                        } else {
                            0
                        }
                    }
                    // The ride record is handled exactly like a start result, including the ride
                    // status write and the riding or endRide choice.
                    rideBean.record?.let { lastRideBean ->
                        handlerLastRideData(lastRideBean)
                    }
                    // funList keys decide which ride fields showMenuKey shows. broadcastRideData
                    // then republishes the same list as menuKey.
                    menuKey.clear()
                    for (menu in rideBean.funList) {
                        menuKey.add(menu.functionKey ?: "")
                    }
                    showMenuKey()
                    broadcastRideData()
                }
            }
        })
        deviceViewModel.alarmBellResult.observe(this, Observer { result ->
            result?.error?.let { error -> Kit.showErrorToast(error) }
        })

        scooterViewModel.getScooterFirmwareResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                // Maps firmware types 0, 3, 4, 5 and 6 to version entries and skips any other
                // type. Type 0 always uses table 16, while the others keep the table they came
                // with. Versions are requested only for a non-empty list and an existing session.
                it.success?.let { fwList ->
                    versionInfoList.clear()
                    for (firmware in fwList) {
                        when (firmware.type) {
                            0 -> {
                                versionInfoList.add(
                                    VersionInfoBean(
                                        16,
                                        firmware.typeName,
                                        firmware.bfIotConfigInfo?.sn ?: "",
                                        firmware.bfIotConfigInfo?.hardVersion ?: "",
                                        firmware.bfIotConfigInfo?.softVersion ?: "",
                                        null
                                    )
                                )
                            }
                            3 -> {
                                versionInfoList.add(
                                    VersionInfoBean(
                                        firmware.table,
                                        firmware.typeName,
                                        firmware.bfControllerInfo?.sn ?: "",
                                        firmware.bfControllerInfo?.hardVersion ?: "",
                                        firmware.bfControllerInfo?.softVersion ?: "",
                                        null
                                    )
                                )
                            }
                            4 -> {
                                versionInfoList.add(
                                    VersionInfoBean(
                                        firmware.table,
                                        firmware.typeName,
                                        firmware.bfBatteryInfo?.sn ?: "",
                                        firmware.bfBatteryInfo?.hardVersion ?: "",
                                        firmware.bfBatteryInfo?.softVersion ?: "",
                                        null
                                    )
                                )
                            }
                            5 -> {
                                versionInfoList.add(
                                    VersionInfoBean(
                                        firmware.table,
                                        firmware.typeName,
                                        firmware.bfMeterInfo?.sn ?: "",
                                        firmware.bfMeterInfo?.hardVersion ?: "",
                                        firmware.bfMeterInfo?.softVersion ?: "",
                                        null
                                    )
                                )
                            }
                            6 -> {
                                versionInfoList.add(
                                    VersionInfoBean(
                                        firmware.table,
                                        firmware.typeName,
                                        firmware.bfSensorInfo?.sn ?: "",
                                        firmware.bfSensorInfo?.hardVersion ?: "",
                                        firmware.bfSensorInfo?.softVersion ?: "",
                                        null
                                    )
                                )
                            }
                        }
                    }
                    if (versionInfoList.isNotEmpty()) {
                        // getSession with an empty mac finds nothing when no device is selected,
                        // so no version request is made.
                        DeviceManager.getSession(deviceBean?.mac ?: "")?.let { session ->
                            scooterViewModel.getFirmwareVersion(
                                session,
                                deviceViewModel,
                                deviceBean?.type ?: "",
                                deviceBean,
                                versionInfoList
                            )
                        }
                    }
                }
            }
        })

        scooterViewModel.getScooterFirmwareVersionResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                // Each version result is attached to every entry with the same table. An empty or
                // null result list changes nothing.
                it.success?.let { fwList ->
                    if (!fwList.isNullOrEmpty()) {
                        for (fwVersion in fwList) {
                            for (versionInfo in versionInfoList) {
                                if (versionInfo.table == fwVersion.table) {
                                    versionInfo.deviceFirmwareVersionBean = fwVersion
                                }
                            }
                        }
                        // Stays true unless at least one entry now has a non-empty newVersionName.
                        // Only then is the firmware-upgrade remind kept.
                        var isEmpty = true
                        for (versionInfo in versionInfoList) {
                            if (!TextUtils.isEmpty(versionInfo.deviceFirmwareVersionBean?.newVersionName ?: "")) {
                                isEmpty = false
                                break
                            }
                        }

                        if (isEmpty) {
                            checkDeleteRemindFirmwareUpgradeHint()
                        }
                    }
                }
            }
        })
        deviceViewModel.deleteRideRecordResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                // Deleting the record marks ride status 7 and sends 0 to the meter. It then ends
                // the ride without the end dialog and restores the always-on setting.
                it.success?.let { rideId ->
                    SpUtils.putNotSp("${deviceBean?.mac ?: ""}_ride_status", "7")
                    rideStatusReport(0)

                    deviceBean?.let { it1 ->
                        endRide(
                            it1,
                            -1,
                            false
                        )
                    }

                    setScreenOn(SpUtils.getBooleanNotSp("always_on_flag"))
                }
            }
        })

    }

    // Saves the record id under the imei followed directly by recordId, with no separator. The
    // start mileage and calories set here are what broadcastRideData and uploadRideData later
    // subtract from or add to.
    private fun handlerLastRideData(lastRideDataBean: LastRideDataBean) {
        //保存当前请求的骑车记录的ID
        SpUtils.putNotSp(
            (lastRideDataBean.imei ?: "") + "recordId",
            lastRideDataBean.id ?: ""
        )
        if (TextUtils.isEmpty(lastRideDataBean.startTotalMileage)) {
            // Without a server value, the current single-trip distance becomes the start, so
            // broadcastRideData measures the trip from this point.
            startTotalMileage = currentRideDistance
        } else {
            startTotalMileage =
                if (PublicUtils.toDouble(lastRideDataBean.startTotalMileage) > 0)
                    lastRideDataBean.startTotalMileage
                else
                    currentRideDistance
        }
        endTotalMileage = lastRideDataBean.endTotalMileage
        startTotalCalorie = lastRideDataBean.startTotalCalorie
        endTotalCalorie = lastRideDataBean.endTotalCalorie

        SpUtils.putNotSp(
            "${deviceBean?.mac ?: ""}_ride_status",
            lastRideDataBean.rideStatus ?: ""
        )
        // The rideStatus just stored decides the path: "1" starts or resumes tracking through
        // riding, and anything else, including null, ends the ride without a dialog.
        if (lastRideDataBean.rideStatus == "1") {
            riding(lastRideDataBean)
        } else {
            deviceBean?.let {
                endRide(it, -1, false)
            }
        }

        // Display fields come from the record only while not connected. While connected, BLE
        // reports fill them instead.
        if (!DeviceManager.typeIsConnect(deviceBean)) {
            currentRideLightStatus = if (TextUtils.isEmpty(lastRideDataBean.lightModel)) {
                false
            } else {
                lastRideDataBean.lightModel == "1"
            }
            currentRidePower =
                if (TextUtils.isEmpty(lastRideDataBean.scooterPower)) "0" else lastRideDataBean.scooterPower
            currentRideDistance = if (TextUtils.isEmpty(lastRideDataBean.ridingMileage)) {
                "0.00"
            } else {
                PublicUtils.doubleRetainTwo(lastRideDataBean.ridingMileage.toDouble()) ?: "0.00"
            }
            currentRideSpeed = if (TextUtils.isEmpty(lastRideDataBean.speed)) {
                "0.00"
            } else {
                PublicUtils.doubleRetainTwo(lastRideDataBean.speed.toDouble()) ?: "0.00"
            }
            // An empty value, 0, 65535, 655 and 655.35 all show as "--". Any other value must
            // parse as a double.
            emainingMileage =
                if (TextUtils.isEmpty(lastRideDataBean.remainMileage) || lastRideDataBean.remainMileage == "0"
                    || lastRideDataBean.remainMileage == "65535" || lastRideDataBean.remainMileage == "655"
                    || lastRideDataBean.remainMileage == "655.35"
                ) {
                    "--"
                } else {
                    PublicUtils.doubleRetainTwo(lastRideDataBean.remainMileage.toDouble()) ?: "--"

                }
            totalMileage =
                if (TextUtils.isEmpty(lastRideDataBean.totalMileage)) "0" else lastRideDataBean.totalMileage
            averageSpeed = if (TextUtils.isEmpty(lastRideDataBean.avgSpeed)) {
                "0.00"
            } else {
                PublicUtils.doubleRetainTwo(lastRideDataBean.avgSpeed.toDouble()) ?: "0.00"
            }
            maxSpeed = if (TextUtils.isEmpty(lastRideDataBean.maxSpeed)) {
                "0.00"
            } else {
                PublicUtils.doubleRetainTwo(lastRideDataBean.maxSpeed.toDouble()) ?: "0.00"
            }
            calories = if (TextUtils.isEmpty(lastRideDataBean.calorie)) "0" else lastRideDataBean.calorie
            totalCalories =
                if (TextUtils.isEmpty(lastRideDataBean.totalCalorie)) "0" else lastRideDataBean.totalCalorie
            duration = if (TextUtils.isEmpty(lastRideDataBean.duration)) "0" else lastRideDataBean.duration
            // totalDuration is in minutes: 90 becomes 5400 seconds and is shown as 01h30m.
            totalRideTime = getTotalRideTime(
                (if (TextUtils.isEmpty(lastRideDataBean.totalDuration)) "0" else lastRideDataBean.totalDuration).toLong() * 60
            )

            setRideData()

            broadcastRideData()
        }

    }

    // Shows or hides each ride field by its funList key, and the matching placeholder fills the
    // space of a hidden field.
    private fun showMenuKey() {

        showKey(
            requireView().findViewById(R.id.recharge_mileage_layout),
            requireView().findViewById(R.id.placeholder_recharge_mileage_tv),
            "remainMileage"
        )
        showKey(
            requireView().findViewById(R.id.power_layout),
            requireView().findViewById(R.id.placeholder_power_tv),
            "scooterPower"
        )
        showKey(
            requireView().findViewById(R.id.single_mileage_layout),
            requireView().findViewById(R.id.placeholder_single_mileage_tv),
            "ridingMileage"
        )
        showKey(
            requireView().findViewById(R.id.max_speed_layout),
            requireView().findViewById(R.id.placeholder_max_speed_tv),
            "maxSpeed"
        )
        showKey(
            requireView().findViewById(R.id.average_speed_layout),
            requireView().findViewById(R.id.placeholder_average_speed_tv),
            "avgSpeed"
        )
        showKey(
            requireView().findViewById(R.id.total_mileage_layout),
            requireView().findViewById(R.id.placeholder_total_mileage_tv),
            "totalMileage"
        )
        showKey(
            requireView().findViewById(R.id.ride_time_layout),
            requireView().findViewById(R.id.placeholder_ride_time_tv),
            "duration"
        )
        showKey(
            requireView().findViewById(R.id.calories_layout),
            requireView().findViewById(R.id.placeholder_calories_tv),
            "calorie"
        )

    }

    // For a cable lock only the power field shows, whatever menuKey holds. For other types a field
    // shows when its key is in menuKey, and its placeholder shows otherwise. INVISIBLE keeps the
    // hidden field's space, so the layout does not shift.
    private fun showKey(ll: LinearLayout, tv: TextView, key: String) {
        if (deviceBean?.typeKey == "Cable_Lock_Ble_V1") {
            ll.visibility = if (key == "scooterPower") View.VISIBLE else View.INVISIBLE
            tv.visibility = if (key != "scooterPower") View.VISIBLE else View.GONE
        } else {
            ll.visibility = if (menuKey.contains(key)) View.VISIBLE else View.INVISIBLE
            tv.visibility =
                if (!menuKey.contains(key)) View.VISIBLE else View.GONE
        }
    }

    // startDate is in seconds: 1200 becomes 1200000 ms. That value is stored as the unlock
    // timestamp, which broadcastRideData and showRideEndDialog subtract from the current time. An
    // empty startDate stores 0.
    private fun riding(lastRideDataBean: LastRideDataBean) {
        //开始骑行
        deviceBean?.let {
            var rideTime = 0L
            if (!TextUtils.isEmpty(lastRideDataBean.startDate)) {
                rideTime = lastRideDataBean.startDate.toLong() * 1000
                LogUtils.i(
                    "VehicleChildFragment1",
                    "----------------服务器返回开锁时间--------------   $rideTime"
                )
            }
            SpUtils.putNotSp(
                "${it.mac ?: ""}_ride_unlock_timestamp",
                rideTime
            )
            // Tracking is started only if this mac is not already riding. It starts fresh when no
            // location session runs, and otherwise this mac is added to the running one.
            if (!RideLocationUtils.isRide(it.mac)) {
                if (!RideLocationUtils.isStartLocation()) {
                    RideLocationUtils.startRide(requireContext(), it.mac)
                } else {
                    RideLocationUtils.addRide(it.mac)
                }
            }
            startTimer()
        }
    }

    private fun showAntiTheftStatus(open: Boolean) {
        if (open) {
            requireView().findViewById<ImageView>(R.id.unlock_img)
                ?.setImageResource(R.drawable.lock)

            requireView().findViewById<TextView>(R.id.unlock_tv)?.apply {
                text = getString(R.string.lock)
            }

        } else {
            requireView().findViewById<ImageView>(R.id.unlock_img)
                ?.setImageResource(R.drawable.unlock)

            requireView().findViewById<TextView>(R.id.unlock_tv)?.apply {
                text = getString(R.string.unlock)
            }
        }
    }

    /**
     * 电池电量过低上报
     */
    private fun reportLowBattery(value: Int) {
        // Below 20 the report is queued once. For example, 19 queues it and a later 15 does not,
        // until stopReportLowBattery runs on disconnect. Values of 20 and above do nothing.
        if (value < 20 && !isReportLowBattery) {
            handler.sendEmptyMessage(REPORT_LOW_BATTERY)
            isReportLowBattery = true
        }
    }

    /**
     * 取消上报-电池电量过低
     */
    private fun stopReportLowBattery() {
        isReportLowBattery = false
        handler.removeMessages(REPORT_LOW_BATTERY)
    }

    /**
     * 设置车的配置
     */
    private fun setScooterConfig(headlight: Int, drive: Int, model: Int) {
        // Runs only when DeviceManager.isOperable allows it. Anti-theft mode blocks it with a
        // toast, and a missing or disconnected session sends nothing.
        if (DeviceManager.isOperable(requireContext(), deviceBean?.mac, true)) {
            if (!curentAntiTheftMode) {
                DeviceManager.getSession(deviceBean?.mac ?: "")?.let {
                    if (it.isConnect) {
                        scooterViewModel.setScooterConfig(it, headlight, drive, model)
                    }
                }
            } else {
                Kit.showErrorToast(R.string.please_unlock)
            }
        }
    }

    // Switches the screen to a device. showView runs before the type 67 check, so the check
    // decides the alarm bell visibility. Ride data is then fetched, the goals are reset and
    // reloaded, a reconnect is attempted and the connection status is redrawn.
    internal fun checkDevice(device: DeviceBean) {
        deviceBean = device
        showView(device.typeKey ?: "")
        subscribeSingleImei(device.imei ?: "")
        SpUtils.putNotSp("current_device", device.mac)
        if (device.type == "67") {
            requireView().findViewById<LinearLayout>(R.id.alarm_bell_layout)?.visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.alarm_bell_layout)?.visibility =
                View.GONE
        }
        // status must be an integer string, and a null status stores 0. switchMachine reads this
        // cached value.
        SpUtils.putNotSp(
            "${device.mac ?: ""}_lock_status",
            (deviceBean?.status?.toInt() ?: 0)
        )
        // refresh turns events 28 and 33 into HANDLER_REMIND_LIST and HANDLER_RANKING, so reminds
        // and ranking are reloaded for the new device.
        BusUtils.post(CommonEvent(28, null))
        BusUtils.post(CommonEvent(33, null))
        deviceViewModel.getRideData(
            device.imei ?: "", device.type ?: "",
            "2"
        )
        mileageTarget = 0.0
        timeTarget = 0.0
        deviceBean?.let {
            LogUtils.i("VehicleChildFragment1", "------------------------------   ${it.status}   ${it.mac}")
            // Status 1 shows the on button and resets the device's _is_lock_success key. Both
            // branches then call connectBle with isFirst.
            if (it.status == "1") {
                setUnlockBtn(true)
                SpUtils.putNotSp("${it.mac ?: ""}_is_lock_success", false)
                connectBle(isFirst)
            } else {
                setUnlockBtn(false)
                connectBle(isFirst)
            }
            // GPS and signal come from the device entry only while not connected. BLE reports
            // supply them otherwise.
            if (!DeviceManager.typeIsConnect(it)) {
                currentGpsNumber = if (TextUtils.isEmpty(it.gpsNumber)) "0" else it.gpsNumber
                currentSignalNumber = if (TextUtils.isEmpty(it.gsm)) "0" else it.gsm
                setGPSNum()
                setSignalNum()
            }
            setStatus()
            showRideTarget(it)
        }
    }

    // PublicUtils.showView sets each view from typeKey and five codes. After that, a cable lock
    // hides the ride controls, while other types restore only the speed, light and gear views.
    private fun showView(typeKey: String) {
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.alarm_bell_layout), 2, 2, 2, 2, 2)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.gas_layout), 1, 3, 3, 3, 3)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.on_line_layout), 1, 3, 3, 3, 3)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.share_layout), 2, 2, 2, 2, 2)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.more_layout), 3, 3, 3, 3, 3)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.standby_layout), 1, 2, 2, 2, 1)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.unlock_layout), 1, 1, 2, 2, 1)
        PublicUtils.showView(typeKey, requireView().findViewById<LinearLayout>(R.id.remind_layout), 1, 1, 2, 2, 1)
        PublicUtils.showView(typeKey, requireView().findViewById<RecyclerView>(R.id.remind_list), 1, 1, 2, 2, 1)

        // This reads deviceBean, which checkDevice has already set to the same device whose
        // typeKey is passed in.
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

    // Starts a new thread for SubscribeSingleImeiRunnable on every call, keeping the MQTT
    // subscription off the main thread.
    private fun subscribeSingleImei(imei: String) {
        Thread(SubscribeSingleImeiRunnable(imei)).start()
    }

    // A goal is overwritten only when a stored string exists, which is why checkDevice zeroes both
    // first. A null device builds keys with the text null, as String.format prints it.
    fun showRideTarget(device: DeviceBean?) {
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

    // Reads the mile flag for the mac that checkDevice stored as current_device, not for
    // deviceBean directly.
    internal fun isMi(): Boolean {
        return SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", SpUtils.getStringNotSp("current_device")))
    }

    /***
     * 保存目标
     */
    internal fun saveRideTarget(device: DeviceBean?, mileageTarget: String, timeTarget: String) {
        // endRide stores "0.00" for both goals, so the next showRideTarget loads zeros.
        SpUtils.putNotSp(String.format("%s_ride_target_mileage", device?.imei), mileageTarget)
        SpUtils.putNotSp(String.format("%s_ride_target_time", device?.imei), timeTarget)
    }

    // Creates the start dialog once. Later calls reuse it with init() unless it is already
    // showing. closeRideStartDialog drops it, so the next call builds a fresh one.
    private fun showGoDialog() {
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
            rideStartDialog = null
        }
    }

    // A new track dialog is created on each call. Its confirm closes the start dialog when
    // rideStartSettingStatus is 1, and otherwise records 2.
    private fun showTurnOnTrackDialog() {
        val dialog = TurnOnTrackDialog(context)
        dialog.setOnConfirmListener(object : TurnOnTrackDialog.OnConfirmListener {
            override fun onConfirm() {
                if (rideStartSettingStatus == 1) {
                    closeRideStartDialog()
                } else {
                    rideStartSettingStatus = 2
                }
            }
        })
        dialog.show()
    }

    // Follows the same reuse rule as the other alarm dialogs: created with false on first use,
    // refilled with true afterwards, and shown again only when hidden. Confirming calls
    // reminderSwitch with 100 for the message's device.
    private fun showFenceAlarmDialog(mqttBean: MQTTBean?) {
        if (fenceDialog == null) {
            fenceDialog = FenceAlarmDialog(context)
            fenceDialog?.setData(mqttBean, deviceList, false)
            fenceDialog?.setOnConfirmListener(object : FenceAlarmDialog.OnConfirmListener {
                override fun onConfirm(bean: MQTTBean?) {
                    deviceViewModel.reminderSwitch(bean?.device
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
        // Same reuse rule. Confirm passes the message's own status to reminderSwitch, and the
        // dialog's bell action opens the alarm bell dialog.
        if (newMobileDialog == null) {
            newMobileDialog = NewMobileAlarmDialog(requireContext())
            newMobileDialog?.setData(mqttBean, deviceList, false)
            newMobileDialog?.setOnConfirmListener(object : NewMobileAlarmDialog.OnConfirmListener {
                override fun onAlarmBell() {
                    showAlarmBellDialog()
                }

                override fun onConfirm(bean: MQTTBean?) {
                    deviceViewModel.reminderSwitch(bean?.device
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

    // 1 comes from the dialog's open action and 2 from its close action. The value is written to
    // meter register 127 when connected, and otherwise sent through alarmBell with the imei. Other
    // types do nothing.
    private fun setAlarmBell(type: Int) {
        deviceBean?.let { device ->
            when (device.typeKey) {
                "SoofunEBike_V1", "SoofunEBike_Circle_Ble_V1", "SoofunEBike_Ble_V1" -> {
                    if (DeviceManager.isConnect(device.mac)) {
                        val session = DeviceManager.getSession(device.mac) ?: return
                        scooterViewModel.writeDataToMeter(session, 16, 127, BufferBuilder2().putU8(type).buffer())
                    } else {
                        deviceViewModel.alarmBell(device.imei, type.toString())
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
        // Same reuse rule as the other alarm dialogs, with type passed through to every setData
        // call.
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
        // Type 1 comes from BLE and MQTT faults, and type 3 from an MQTT sign_out. isNetwork is
        // false only for the offline fault path in reportErrorData.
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

    // Shows only while connected and while isShowUpgradeDialog is set. Either button clears the
    // flag, so no further upgrade prompt appears until a manual connect re-arms it.
    private fun showFirmwareUpgradeDialog(
        imei: String, versionName: String, time: String, details: String, table: Int
    ) {
        if (!DeviceManager.typeIsConnect(deviceBean)) {
            return
        }
        if (!isShowUpgradeDialog) {
            return
        }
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

    // Dropping the instance makes the next prompt build a fresh dialog. Called on every BLE
    // disconnect.
    private fun closeFirmwareUpgradeDialog() {
        if (firmwareUpgradeDialog != null) {
            firmwareUpgradeDialog?.dismiss()
            firmwareUpgradeDialog = null
        }
    }

    /**
     * 显示目标达成弹窗
     */
    private fun showTargetDialog(bean: MQTTBean) {
        // Confirm shares first and dismisses afterwards, so the screenshot taken by share still
        // shows the dialog.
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
        // Sends the current ride fields to the server only when the flag is true. Callers pass
        // true when the light or gear changed, and uploadRideData always passes true. "--" becomes
        // 65535, and the light is sent as 1 or 0.
        if (isSynchronousData) {
            val map: HashMap<String, String> = HashMap()
            map["imei"] = imei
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

    // Applies a BLE status report only when its mac matches the selected device. Raw integers are
    // scaled: singleMileage and both ride speeds by 10, speed and remaining mileage by 100. For
    // example, speed 2550 gives 25.5. Afterwards the screen is redrawn, the lock button set and
    // the fault code checked.
    private fun bleDataReport(bean: LockStatusBean) {
        LogUtils.i("VehicleChildFragment1", "---------------------  ${bean.info.toStringCn()}")
        val info = bean.info
        if (deviceBean?.mac == bean.device.mac) {
            val isSynchronousData =
                ((currentRideLightStatus && info.light != 1) || (!currentRideLightStatus && info.light == 1))
            currentRideLightStatus = info.light == 1
            val gearChange = (currentRideGear != info.currentGear)
            currentRideGear = info.currentGear
            totalGear = info.totalGear
            currentRidePower = info.bikePower.toString()
            reportLowBattery(info.bikePower)
            currentRideDistance = PublicUtils.doubleRetainTwo(
                info.singleMileage.toDouble() / 10.0
            ) ?: "0.00"
            currentSportModel = info.sportModel
            currentRideSpeed = PublicUtils.doubleRetainTwo(
                info.speed.toDouble() / 100.0
            ) ?: "0.00"
            // A remaining value of 1234 becomes 12.34, while 0 and 65535 show as "--".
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
            synchronousData(
                deviceBean?.imei ?: "", isSynchronousData || gearChange
            )
            currentGpsNumber = info.gpsNumber.toString()
            // Signal counts as 0 unless networkStatus is 1. totalRideTime arrives in minutes and
            // is multiplied by 60.
            currentSignalNumber = if (info.networkStatus == 1) (info.signal).toString() else "0"
            isKmh = info.unit == 0
            curentAntiTheftMode = info.antiTheftStatus == 1
            totalRideTime = getTotalRideTime(info.totalRideTime * 60)
            totalCalories = "${info.totalCalories}"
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
    private fun reportErrorCode(vehicleErrorCode: Int) {
        // Only nonzero codes from the three SoofunEBike types are handled. A new code is sent at
        // once. A zero code leaves mVehicleErrorCode unchanged, so a fault that clears and later
        // returns with the same code counts as a repeat.
        deviceBean?.let {
            if ((it.typeKey == "SoofunEBike_V1"
                        || it.typeKey == "SoofunEBike_Ble_V1"
                        || it.typeKey == "SoofunEBike_Circle_Ble_V1") && vehicleErrorCode != 0
            ) {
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

    // Stores the code first, so the next identical code counts as a repeat. Without network, a
    // local fault dialog and a push event 9 are built from the code's hex text. With network, the
    // code and the current location go to the server once the location callback arrives.
    private fun reportErrorData(device: DeviceBean, vehicleErrorCode: Int) {
        mVehicleErrorCode = vehicleErrorCode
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
            // The timestamp is in seconds, from the current milliseconds divided by 1000.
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
                    tagId = ""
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

    // Sticky, so the last device list is delivered as soon as the fragment registers. Only type 0
    // is handled. It stops the refresh spinner and then either takes the new list and current
    // device and queues HANDLER_SWITCH_DEVICE, or clears deviceBean when the object is null.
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
                handler.sendEmptyMessage(HANDLER_SWITCH_DEVICE)
            } else {
                deviceBean = null
            }
        }
    }

    // Sticky event dispatcher. Each branch casts the event object to the type it expects, so a
    // poster must send the matching type for each code.
    @Subscribe(sticky = true)
    fun refresh(event: CommonEvent) {
        when (event.type) {
            // Marks unread messages on the icon and, when a PushBean is attached, posts a system
            // notification that opens MainActivity.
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

            // Meter values arrive one cmd at a time. A cmd that matches no branch changes no field
            // but still causes a redraw and a broadcast. Cmds 99 and 114 need integer strings.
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
                            reportLowBattery(value.toInt())
                        }
                        68 -> {
                            currentRideSpeed =
                                PublicUtils.doubleRetainTwo(PublicUtils.toDouble(value)) ?: "0.00"
                        }
                        // diff is true only when the light state actually changes, so the server
                        // sync is skipped for repeated values.
                        64 -> {
                            val diff =
                                currentRideLightStatus && value != "1" ||
                                        !currentRideLightStatus && value == "1"
                            currentRideLightStatus =
                                if (value == "1") true else false
                            synchronousData(deviceBean?.imei ?: "", diff)
                        }
                        // WALK and 13 both store 255, and any other value must be an integer
                        // string. diff compares against the old gear before it is replaced.
                        74 -> {
                            val diff: Boolean
                            if (value == "WALK" || value == "13") {
                                diff = 255 != currentRideGear
                                currentRideGear = 255
                            } else {
                                diff = currentRideGear != value.toInt()
                                currentRideGear = value.toInt()
                            }
                            synchronousData(deviceBean?.imei ?: "", diff)
                        }
                        114 -> totalGear = value.toInt()
                        71 -> {
                            currentRideDistance =
                                PublicUtils.doubleRetainTwo(PublicUtils.toDouble(value)) ?: "0.00"
                        }
                        // 0, 655.35 and 655 show as "--". An unparsable value also gives "--" when
                        // doubleRetainTwo returns null.
                        113 -> {
                            emainingMileage =
                                if (value == "0" || value == "655.35" || value == "655") {
                                    "--"
                                } else PublicUtils.doubleRetainTwo(PublicUtils.toDouble(value))
                                    ?: "--"
                        }
                        112 -> calories = value

                    }

                    // After any meter cmd the unit is forced to km and the mile key is set to
                    // false for this mac.
                    isKmh = true
                    SpUtils.putNotSp(
                        String.format("%s_is_it_mile", deviceBean?.mac ?: ""),
                        !isKmh
                    )
                    setRideData()
                    broadcastRideData()
                }
            }
            // Selecting another device republishes a sticky DeviceListEvent. deviceList then
            // receives it here too and queues HANDLER_SWITCH_DEVICE.
            29 -> {
                if (event.`object` != null) {
                    // A pending HANDLER_BLE_READY_SYNCHRONOUS_DATA is dropped before the device list
                    // is republished.
                    handler.removeMessages(HANDLER_BLE_READY_SYNCHRONOUS_DATA)
                    val bean = event.`object` as DeviceBean
                    BusUtils.postSticky(
                        DeviceListEvent(
                            0,
                            DeviceListResult(bean, deviceList)
                        )
                    )
                }
            }
            // Clears the selection. Every per-device action then does nothing until a new device
            // arrives.
            42 -> deviceBean = null
            // MQTT messages. Most types are dropped unless the message's device or imei equals the
            // selected device's imei.
            15 -> {
                if (event.`object` != null) {
                    val bean = event.`object` as MQTTBean
                    when (bean.type) {
                        "event" -> {
                            if ((bean.device ?: "") != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei
                            ) {
                                return
                            }
                            // Subtypes 18, 19, 88 and 89 apply only while not connected. 137
                            // always stores the ride status, using "0" when it is empty.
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
                                            currentRideGear = if (!TextUtils.isEmpty(bean.gear)) bean.gear.toInt() else 0
                                            setRideData()
                                            broadcastRideData()
                                        }
                                    }
                                    "137" -> { //骑行状态
                                        // This value is read back by startTimer, switchLock,
                                        // broadcastRideData and the end-of-ride checks.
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
                            // A push is forwarded as event 9 only when its title and content are
                            // both non-empty.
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
                            // Either id matching is enough to reload the remind list through event
                            // 28.
                            if ((bean.device ?: "") == deviceBean?.imei || (bean?.imei
                                    ?: "") == deviceBean?.imei) {
                                BusUtils.post(CommonEvent(28, null))
                            }
                        }
                        "rideInfo" -> {
                            // rideInfo is accepted when either the device or the imei of the
                            // message matches the selected imei.
                            if (bean.device != deviceBean?.imei &&
                                (bean?.imei ?: "") != deviceBean?.imei
                            ) {
                                return
                            }
                            // Ignored while connected, because BLE reports fill these fields then.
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
                            isKmh = if (TextUtils.isEmpty(bean.unit)) true else bean.unit == "0"
                            SpUtils.putNotSp(String.format("%s_is_it_mile", deviceBean?.mac ?: ""), !isKmh)
                            BusUtils.post(CommonEvent(43, isKmh))
                            // totalDuration minutes are parsed from totalRideTime before
                            // conversion: 45 becomes 2700 seconds and 00h45m. An empty value gives
                            // "0".
                            totalRideTime = if (TextUtils.isEmpty(bean.totalDuration)) "0" else bean.totalDuration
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

                            // Runs only with a selected device. The GPS count below is updated
                            // either way.
                            deviceBean?.let { device ->
                                val isRiding =
                                    SpUtils.getStringNotSp(
                                        String.format(
                                            "%s_ride_status",
                                            device.mac ?: ""
                                        )
                                    )
                                // A location is cached as JSON only while connected and riding. In
                                // every other case the cache is emptied.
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

                            // Sign-out reloads reminds and shows the network fault dialog with
                            // type 3, then sets GPS and signal to 0.
                            showFaultAlarmDialog(bean, 3, true)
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
                            // Event 28 is posted for any non-empty status, but only statuses 1, 2,
                            // 3, 4, 6 and 7 open the move dialog. An empty status does nothing.
                            if (!TextUtils.isEmpty(bean.status)) {
                                BusUtils.post(CommonEvent(28, null))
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
                            // Stored under the message's device value itself as the key. No device
                            // filter applies to open and close.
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
                            // The auto-off reminder shows only while the selected device is
                            // connected.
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
                            // An empty lockStatus counts as off.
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

            // Lock result for a device. bean.deviceBean must be non-null and bean.object a
            // Boolean.
            11 -> {
                val bean = event.`object` as DeviceStatusBean
                val deviceBean = bean.deviceBean
                handlerScooterLockResult(deviceBean!!, bean.`object` as Boolean)
            }

            // Battery voltage from a BloomResult becomes a percentage. The screen is redrawn, but
            // nothing is broadcast.
            53 -> {
                val bean = event.`object` as DeviceStatusBean
                val deviceBean = bean.deviceBean
                val data = bean.`object` as BloomResult
                currentRidePower = PublicUtils.getDevicePowerPercentage(data.voltage).toString()
                setRideData()
            }

            24 -> {
                RidingHistoryActivity.start(context!!, deviceBean)
            }

            // setType 1 to 4 map to light, gear up, gear down and the mode picker. Other values
            // are stored in setType and otherwise ignored.
            17 -> {
                if (event.`object` != null) {
                    val bean = event.`object` as DeviceSettingData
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

            // The object must be a MyResult of EndRideBean. The cast cannot check the type
            // argument at runtime.
            51 -> {
                if (event.`object` != null) {
                    (event.`object` as MyResult<EndRideBean>).let { bean ->
                        uploadRideDataResult(bean)
                    }
                }
            }

            28 -> {
                // Forwarded as HANDLER_REMIND_LIST so the work runs on the main looper.
                handler.sendEmptyMessage(HANDLER_REMIND_LIST)
            }

            // Ranking reload goes through the handler like the remind list.
            33 -> {
                handler.sendEmptyMessage(HANDLER_RANKING)
            }

            38 -> {
                if (event.`object` != null) {
                    val bean = event.`object` as StartRideBean
                    // HANDLER_START_RIDE carries the StartRideBean in obj for the handler.
                    val message = Message()
                    message.obj = bean
                    message.what = HANDLER_START_RIDE
                    handler.sendMessage(message)
                }
            }

            // Ending a ride goes through the handler. checkEndRide posts this event whenever the
            // ride status key is 1.
            39 -> {
                handler.sendEmptyMessage(HANDLER_END_RIDE)
            }

            // Navigation data reaches the meter only for connected SoofunEBike types outside an
            // upgrade. It is saved unless fromLocal is true, so replayed local data is not saved
            // again.
            45 -> {
                if (event.`object` != null) {
                    val bean = event.`object` as ReportingNavData
                    deviceBean?.let { device ->
                        if (device.typeKey == "SoofunEBike_Ble_V1" ||
                            device.typeKey == "SoofunEBike_Circle_Ble_V1" ||
                            device.typeKey == "SoofunEBike_V1" ) {
                            if (DeviceManager.isConnect(device.mac) && !scooterViewModel.isUpgrading) {
                                DeviceManager.getSession(device.mac)?.let {
                                    scooterViewModel.notificationEvent(it, 0x10, 1, bean.data)
                                    if (bean?.fromLocal != true) {
                                        naviMapViewModel.saveNaviTxt(bean)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Every BLE status report goes through bleDataReport, which ignores reports from other
            // macs.
            48 -> {
                if (event.`object` != null) {
                    bleDataReport(event.`object` as LockStatusBean)
                }
            }

            // Drops the firmware-upgrade remind on request.
            49 -> {
                checkDeleteRemindFirmwareUpgradeHint()
            }

            0 -> {
                logsProcess?.destroyRealtimeProcess()
            }
            // Besides destroying the log process, this also stops adb logcat capture.
            57 -> {
                logsProcess?.destroyRealtimeProcess()
                LogUtils.stopAdbLogCat()
                LogUtils.d("VehicleChildFragment1", "停止日志打印，地址：${LogUtils.logsPath}")
            }
            // Drops any queued HANDLER_BLE_READY_HEARTBEAT so no notification is sent while upgrading.
            18 -> {
                scooterViewModel.isUpgrading = true
                handler.removeMessages(HANDLER_BLE_READY_HEARTBEAT)
            }
            19 -> {
                scooterViewModel.isUpgrading = false
                // Upgrade finished, so the notification is resent through
                // HANDLER_BLE_READY_HEARTBEAT.
                handler.sendEmptyMessage(HANDLER_BLE_READY_HEARTBEAT)
            }
        }
    }


    // An error must be an integer string resource id for toInt. Success marks ride status 7 and
    // sends 0 to the meter.
    private fun uploadRideDataResult(it: MyResult<EndRideBean>?) {
        it?.error?.let { error ->
            Kit.showErrorToast(error.toInt())
        }

        it?.success?.let { data ->
            LogUtils.i(
                "DeviceRepository",
                "-------------------------------  走了上传骑行数据结果  "
            )
            SpUtils.putNotSp("${deviceBean?.mac ?: ""}_ride_status", "7")
            rideStatusReport(0)
            // extraData 1203, 1204 and 1205 skip endRide. Any other value ends the ride with the
            // result dialog, which shows data.code.
            if (data.extraData == 1203
                || data.extraData == 1204
                || data.extraData == 1205){
            }else{
                deviceBean?.apply {
                    endRide(this, data.code, true)
                }
            }
        }

    }

    // Saves the flag locally, sends it to the settings API as 1 or 0 with the other three
    // arguments empty, and posts event 5.
    fun setScreenOn(isOpen: Boolean) {
        SpUtils.putNotSp("is_always_on", isOpen)
        personalViewModel.modifySettingSwitch(
            if (isOpen) "1" else "0",
            "",
            "",
            ""
        )
        isOpen.let {
            BusUtils.post(CommonEvent(5, null))
        }
    }



    // Setting isErrorRepeatReminder lets reportErrorCode repeat a fault after any lock change.
    // Locking also sets status 0 and ends an active ride through event 39.
    private fun handlerScooterLockResult(device: DeviceBean, isUnlock: Boolean) {
        isErrorRepeatReminder = true
        setUnlockBtn(isUnlock)
        if (isUnlock) {
            refreshDeviceStatus("1", device)
        }else if (!isUnlock) {
            refreshDeviceStatus("0", device)
            checkEndRide(device.mac)
        }
    }


    // Updates the selected device and every list entry with the same mac, so both show the new
    // status.
    private fun refreshDeviceStatus(status: String, device: DeviceBean) {
        if (deviceBean?.mac == device.mac) {
            deviceBean?.status = status
        }
        deviceList.forEach {
            if (it.mac == device.mac) {
                it.status = status
            }
        }
    }

    /**
     * 结束逻辑
     */
    fun endRide(
        device: DeviceBean,
        code: Int,
        isShow: Boolean
    ) {
        // Order matters here. showRideEndDialog reads the unlock timestamp and the map fields, so
        // it runs before the timestamp is zeroed and before clearMapRideData. Ranking reloads
        // through event 33, ride tracking stops and the cached MQTT location is emptied.
        saveRideTarget(device, "0.00", "0.00")
        if (isShow) showRideEndDialog(device, code)
        SpUtils.putNotSp("${device.mac ?: ""}_ride_unlock_timestamp", 0L)
        BusUtils.post(CommonEvent(33, null))
        clearMapRideData()
        RideLocationUtils.stopRide(device.mac ?: "")
        SpUtils.putNotSp("${device.mac ?: ""}_ride_location_mqtt", "")
        LogUtils.i(
            "VehicleChildFragment1",
            "----------------清除了开锁时间--------------  ${SpUtils.getLongNotSp("${device.mac ?: ""}_ride_unlock_timestamp")} "
        )
    }

    // Restores the starting values, including the "-1" start mileage that keeps broadcastRideData
    // from seeding totalDistance until a new start is known.
    fun clearMapRideData() {
        mapRideDistance = "0.00"
        mapMaxSpeed = "0.00"
        mapAverageSpeed = "0.00"
        mapCalories = "0"
        startTotalMileage = "-1"
        endTotalMileage = "0.00"
        startTotalCalorie = "0"
        endTotalCalorie = "0"
        totalDistance = 0.00
    }

    private fun showRideEndDialog(device: DeviceBean, code: Int) {
        mileageTarget = 0.0
        timeTarget = 0.0
        LogUtils.i(
            "VehicleChildFragment1",
            "----------------开锁时间-----1111---------  ${SpUtils.getLongNotSp("${device.mac ?: ""}_ride_unlock_timestamp")} "
        )
        // Minutes since unlock: a timestamp 1800000 ms in the past gives 1800 s and then 30.
        // Leftover seconds are dropped.
        val result = (System.currentTimeMillis() - SpUtils.getLongNotSp("${device.mac}_ride_unlock_timestamp")) / 1000 / 60

        val dialog = RideEndDialog(requireContext())
        dialog.setDevice(device)
        dialog.setDistance(
            mapRideDistance,
            result.toInt(),
            mapAverageSpeed,
            code
        )
        dialog.setOnConfirmListener(object : RideEndDialog.OnConfirmListener {
            override fun onConfirm() {
                //骑行结束时分享
                share()
                dialog.dismiss()

            }
        })
        dialog.show()
    }

    /**
     * 分享截图内容
     * 当前页面是地图界面时，交给地图界面处理分享；否则截图并保存图片，然后调起第三方分享
     */
    private fun share() {
        // The host must be MainActivity, since the cast fails otherwise. The map tab receives
        // event 34 with the main layout, and a null saved path is shared as an empty string.
        val mainActivity = activity as MainActivity
        if (mainActivity.currentIndex == MainActivity.TAB_MAP) {
            BusUtils.post(CommonEvent(34, mainActivity.getMainLayout()))
        } else {
            //截图
            val bitmap = PublicUtils.screenshot(requireActivity())
            //保存图片
            val path =
                PublicUtils.saveImageToGallery(requireContext(), bitmap)
            //分享
            ShareUtils.shareImage(requireContext(), path ?: "", getString(R.string.sharing))
        }
    }




    private fun startTimer() {
        // Works only while the ride status key is 1. Pending clock messages are cleared first, so
        // exactly one START_RIDE or STOP_RIDE is queued per call.
        if (SpUtils.getStringNotSp("${deviceBean?.mac ?: ""}_ride_status") ?: "0" == "1") {
            clearHandler()
            if (RideLocationUtils.isRide(deviceBean?.mac ?: "")) {
                val timeStamp = System.currentTimeMillis()
                val startTime = RideLocationUtils.getData(deviceBean?.mac ?: "")?.startTime
                // useTimestamp is in seconds since the tracked start and never below 0. The
                // tracked data must exist whenever isRide is true, or startTime!! throws.
                useTimestamp = (timeStamp - startTime!!) / 1000
                if (useTimestamp < 0) {
                    useTimestamp = 0
                }
                handler.sendEmptyMessage(START_RIDE)
            } else {
                handler.sendEmptyMessage(STOP_RIDE)
            }
        }
    }

    // is_unlock decides whether connection changes show toasts or the connecting dialog.
    // Disconnect and ready queue their handler messages in every case, and every event except
    // connected and connecting also clears isFirst.
    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        val connected = SpUtils.getBooleanSp("is_unlock")
        when (event.status) {
            DeviceEvent.STATUS_DISCONNECTED -> {
                isFirst = false
                if (connected) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
                }
                // Queued whether or not feedback was shown, so the handler always processes the
                // disconnect.
                handler.sendEmptyMessage(HANDLER_BLE_DISCONNECTED)
            }
            DeviceEvent.STATUS_CONNECTED -> {
                if (connected) {
                    Kit.showSuccessToast(R.string.connected)
                }
            }
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                isFirst = false
                if (connected) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_support)
                }
            }
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {
                isFirst = false
                if (connected) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_found)
                }
            }
            DeviceEvent.STATUS_CONNECTING -> {
                if (connected) {
                    BLEConnectDialog.show(context, getString(R.string.connecting))
                }
            }
            DeviceEvent.STATUS_READY -> {
                isFirst = false
                if (connected) {
                    BLEConnectDialog.dismiss()
                }
                // Queued for every ready event, and the handler then runs the post-connect work.
                handler.sendEmptyMessage(HANDLER_BLE_READY)
            }

        }

    }

    // Resets the fault code so it is reported again, closes the upgrade dialog, stops the
    // low-battery report and redraws. Then a push is posted when the mac followed directly by
    // alarm is true, and a ride still marked 1 is ended.
    fun handlerBLeDisconnected() {
        mVehicleErrorCode = 0
        //关闭升级
        closeFirmwareUpgradeDialog()

        broadcastRideData()
        stopReportLowBattery()
        setStatus()
        deviceBean?.let {
            // The key is the mac followed directly by alarm, with no underscore, unlike the other
            // per-device keys.
            if (SpUtils.getBooleanNotSp("${it.mac ?: ""}alarm")) {
                BusUtils.post(
                    CommonEvent(
                        9,
                        PushBean(
                            "",
                            getString(R.string.ble_notification_title),
                            getString(R.string.ble_notification_content),
                            ""
                        )
                    )
                )
            }
        }
        checkEndRide(deviceBean?.mac ?: "")
    }


    // Posts event 39, which refresh queues as HANDLER_END_RIDE, only when this mac's ride status
    // key is 1.
    private fun checkEndRide(mac: String?) {
        //判断当前车辆是否是骑行状态
        val status = SpUtils.getStringNotSp("${mac}_ride_status")

        if (status == "1") {
            BusUtils.post(CommonEvent(39, null))
        }
    }

    // Broadcasts data, queues the delayed sync and redraws the status. A cable lock reads its lock
    // state. The SoofunEBike types queue HANDLER_BLE_READY_HEARTBEAT at once, send the time zone
    // and the current epoch seconds, ask for firmware info and read the lock state. Last, a ride
    // still marked 1 has its record deleted.
    fun handlerBleReady() {
        broadcastRideData()
        // HANDLER_BLE_READY_SYNCHRONOUS_DATA is posted 5 seconds after the BLE connection is ready.
        handler.sendEmptyMessageDelayed(HANDLER_BLE_READY_SYNCHRONOUS_DATA, 5000)

        setStatus()
        when (deviceBean?.typeKey) {
            "Cable_Lock_Ble_V1" -> {
                // deviceBean must be set here, since deviceBean!! throws otherwise.
                cableLockViewModel.handlerLockStatus(
                    requireContext(),
                    deviceBean!!, deviceViewModel
                )
            }


            "SoofunEBike_V1", "SoofunEBike_Ble_V1", "SoofunEBike_Circle_Ble_V1" -> {

                handler.sendEmptyMessage(HANDLER_BLE_READY_HEARTBEAT)

                DeviceManager.getSession(deviceBean?.mac)?.let {

                    // CalendarUtils.getTimeZone() is multiplied by 3600, so a value of 8 is sent
                    // as 28800 in a signed 32-bit field.
                    val ba: ByteArray = BufferBuilder2().putS32(CalendarUtils.getTimeZone() * 3600).buffer()
                    scooterViewModel.writeDataToMeter(it,0x10, 0x42, ba)

                    // Current epoch time in seconds, written as an unsigned 32-bit value.
                    val ba0: ByteArray = BufferBuilder2().putU32(System.currentTimeMillis() / 1000).buffer()
                    scooterViewModel.writeDataToMeter(it,0x10, 0x3E, ba0)

                    //先获取固件版本
                    scooterViewModel.deviceBean = deviceBean
                    // The view model receives both fields just before getFirmwareInfo uses the
                    // session, so its firmware results carry the current device.
                    scooterViewModel.deviceViewModel = deviceViewModel
                    scooterViewModel.getFirmwareInfo(it)
                }

                // Runs even when no session exists for the mac; the block above then sent nothing.
                scooterViewModel.handlerLockStatus(
                    requireContext(),
                    deviceBean!!, deviceViewModel
                )
            }
        }
        checkErrorEndRide()

    }

    // A ride still marked 1 when BLE becomes ready has its record deleted. The delete result
    // observer then ends the ride locally.
    private fun checkErrorEndRide() {
        deviceBean?.apply {
            if (SpUtils.getStringNotSp("${this.mac ?: ""}_ride_status") == "1") {
                deviceViewModel.deleteRideRecord(this.imei?:"")
            }
        }
    }
    // Only the ride clock messages are removed here. The receiver registered in initData is
    // unregistered.
    override fun onDestroy() {
        super.onDestroy()
        BusUtils.unregister(this)
        clearHandler()

        context?.unregisterReceiver(alarmReceiver)
    }

    private fun clearHandler() {
        handler.removeMessages(START_RIDE)
        handler.removeMessages(STOP_RIDE)
    }


    // Posts event 55, cancels the auxiliary location alarm and forces a sync before uploading. The
    // always-on setting is restored afterwards.
    fun uploadRideData(logUrl: String?) {
        deviceBean?.let { devices ->
            BusUtils.post(CommonEvent(55, null))

            //关闭定时获取定位坐标
            AuxiliaryLocationUtils.cancelLocationAlarm(true)

            //需要同步服务器最新数据
            synchronousData(devices.imei,true)

            // The uploaded total is the start mileage plus the trip: a start of 12.5 and a trip of
            // 3.2 give 15.7.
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

            setScreenOn(SpUtils.getBooleanNotSp("always_on_flag"))
        }
    }

    //总骑行时长
    private fun getTotalRideTime(second: Long): String {
        // 5400 seconds gives hour 1 and min 30, so the fields become 01 and 30 and the result
        // 01h30m. Leftover seconds are dropped.
        val hour = second / 3600
        val min = (second % 3600) / 60
        totalRideTime_h = setTimeFormat(hour) ?: "00"
        totalRideTime_m = setTimeFormat(min) ?: "00"
        return String.format("%sh%sm", setTimeFormat(hour), setTimeFormat(min))
    }

    //计算骑行时间
    fun getRideTime(second: Long): String {
        // Same arithmetic as getTotalRideTime, but it fills the single-ride hour and minute
        // fields.
        val hour = second / 3600
        val min = (second % 3600) / 60
        currentRideTime_h = setTimeFormat(hour) ?: "00"
        currentRideTime_m = setTimeFormat(min) ?: "00"
        return String.format("%sh%sm", setTimeFormat(hour), setTimeFormat(min))
    }

    //不足两位补零
    private fun setTimeFormat(time: Long): String {
        // For example, 5 becomes 05 and 12 stays 12.
        return if (time < 10) "0$time" else "" + time.toString()
    }


    /**
     * 广播骑行数据
     */
    fun broadcastRideData() {
        // Map values are recomputed only while connected and riding. Sticky event 12 is posted in
        // every other case too, with the current fields. If any exception occurs, it is printed
        // and nothing is posted.
        try {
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
                // Only steps from 0 to 0.2 count, so jumps and counter resets are skipped.
                // Example: last 3.10 and now 3.25 give a step of 0.15, added once totalDistance is
                // above 0. At 0, a valid start seeds it with now minus start when that is in
                // range, else with the step. With a start of -1 it stays 0.
                if (tempValue in 0.0..0.2) {
                    totalDistance = if (totalDistance > 0) {
                        totalDistance + tempValue
                    } else {
                        if (PublicUtils.toDouble(startTotalMileage) >= 0) {
                            val diffFromStart = PublicUtils.toDouble(currentRideDistance) - PublicUtils.toDouble(startTotalMileage)
                            if (diffFromStart in 0.0..0.2) diffFromStart else tempValue
                        } else {
                            totalDistance
                        }
                    }
                }
                lastRideDistance = currentRideDistance
                // A negative total would show as 0.00.
                mapRideDistance = PublicUtils.doubleRetainTwo(if (totalDistance < 0) 0.0 else totalDistance)?:"0.00"

                //最大速度
                if (PublicUtils.toDouble(
                        currentRideSpeed
                    ) > PublicUtils.toDouble(mapMaxSpeed)
                ) {
                    mapMaxSpeed = currentRideSpeed
                }

                //平均速度
                // 当前时间（ms）减去记录的时间（ms)
                val current = System.currentTimeMillis()
                val orderTime =
                    SpUtils.getLongNotSp(String.format("%s_ride_unlock_timestamp", deviceBean?.mac ?: ""))
                // Seconds since the unlock timestamp that riding stored.
                val diff = (current - orderTime) / 1000
                if (PublicUtils.toDouble(mapRideDistance) > 0 && diff > 0) {

                    val hour = PublicUtils.divide((diff.toString()).toDouble(), ("3600").toDouble())

                    LogUtils.i("787878787", "-------------------  时间 ： $hour     $diff")
                    // The average is distance divided by hours and capped at the map maximum: 2 km
                    // over 600 s gives about 12. If that reached a non-zero maximum, the maximum
                    // is used instead.
                    if (hour > 0) {
                        var speed = PublicUtils.doubleRetainTwo(
                            PublicUtils.divide(
                                PublicUtils.toDouble(
                                    mapRideDistance
                                ), hour
                            )
                        )?:"0.00"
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
                // Calories since the start: 150 with a start of 120 gives 30. A negative result
                // becomes 0 before rounding.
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
            // Sent as a sticky event, so a screen that subscribes later still gets the latest ride
            // data.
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
        // Shows the same fields as the metric branch, converted with kilometerToMile. "--" stays
        // unchanged, and a speed of 0 or below shows 0.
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

        // The total mileage is rounded to whole miles.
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

    // Chooses the units from the mac's mile key, then paints the shared fields. The gear icon and
    // text color follow the connection state.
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
        // Gear 255 overrides what was painted above: no number and the eco image.
        if (currentRideGear == 255) {

            //档位
            view!!.findViewById<TextView>(R.id.gear_tv)?.text = ""
            view!!.findViewById<ImageView>(R.id.gear_img)?.setImageResource(
                if (typeIsConnect) R.drawable.model_eco_press else R.drawable.model_eco
            )

        }
        //档位****************

        when (currentSportModel) {
            // Sport mode 0, 1 and 2 each pick an image. Any other value leaves the current image
            // in place.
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


    // true shows the pressed standby image with the boot-up text, and false the plain one with the
    // shutdown text.
    private fun setUnlockBtn(isUnlock: Boolean) {
        if (isUnlock) {
            requireView().findViewById<ImageView>(R.id.standby_img)?.setImageResource(R.drawable.standby_press)
            requireView().findViewById<TextView>(R.id.standby_tv)?.text = getString(R.string.boot_up)
        } else {
            requireView().findViewById<ImageView>(R.id.standby_img)?.setImageResource(R.drawable.standby)
            requireView().findViewById<TextView>(R.id.standby_tv)?.text = getString(R.string.shutdown_str)
        }
    }

    // Connection state picks the label, the BLE icon and the pressed or plain default image. Glide
    // loads the device icon when one is set, and falls back to the default on error. It ends by
    // repainting the ride data.
    private fun setStatus() {
        if (DeviceManager.typeIsConnect(deviceBean)) {
            requireView().findViewById<TextView>(R.id.connect_tv)?.text = getString(R.string.already_connected)
            requireView().findViewById<ImageView>(R.id.ble_img)?.setImageResource(R.drawable.ble_press)
            requireView().findViewById<ImageView>(R.id.vehicle_img)?.let {
                val options = RequestOptions()
                    .placeholder(R.drawable.default_device_press) // 默认图片
                    .error(R.drawable.default_device_press) // 错误图片

                Glide.with(requireContext())
                    .load(if (TextUtils.isEmpty(deviceBean?.icon)) R.drawable.default_device_press else deviceBean?.icon)
                    .apply(options)
                    .into(it)
            }


        } else {
            requireView().findViewById<TextView>(R.id.connect_tv)?.text = getString(R.string.not_connected)
            requireView().findViewById<ImageView>(R.id.ble_img)?.setImageResource(R.drawable.ble)
            requireView().findViewById<ImageView>(R.id.vehicle_img)?.let {
                val options = RequestOptions()
                    .placeholder(R.drawable.default_device) // 默认图片
                    .error(R.drawable.default_device) // 错误图片

                Glide.with(requireContext())
                    .load(if (TextUtils.isEmpty(deviceBean?.icon)) R.drawable.default_device else deviceBean?.icon)
                    .apply(options)
                    .into(it)
            }
        }
        setRideData()
    }

    // Each stdout line from the log process is saved through LogUtils while the fragment still has
    // a context.
    override fun onNewStdoutListener(stdout: String?) {
        stdout?.let { context?.let { it1 -> LogUtils.saveAdbLogCat(it1, it) } }
    }

    override fun onProcessFinish() {
        LogUtils.i("VehicleChildFragment1", "onProcessFinish")
    }

    override fun onNewStderrListener(stderr: String?) {

    }

    internal fun handleReportTargetData() {
    }

    // Screen off clears isScreenOn and releases the wake lock, while screen on or user present
    // sets it again. The location alarm only acts while the selected device is connected and
    // riding.
    inner class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.action?.let { action ->
                when (action) {
                    // Released here, with nothing in this receiver taking the lock again.
                    Intent.ACTION_SCREEN_OFF -> {
                        AuxiliaryLocationUtils.isScreenOn = false
                        AuxiliaryLocationUtils.releaseWakeLock()
                        LogUtils.i("AuxiliaryLocationUtils", "------------------------  锁屏 ")
                    }

                    Intent.ACTION_SCREEN_ON -> {
                        AuxiliaryLocationUtils.isScreenOn = true
                        LogUtils.i("AuxiliaryLocationUtils", "------------------------  开屏 ")
                    }

                    Intent.ACTION_USER_PRESENT -> {
                        AuxiliaryLocationUtils.isScreenOn = true
                        LogUtils.i("AuxiliaryLocationUtils", "------------------------  解锁 ")
                    }

                    "location_alarm_action" -> {
                        LogUtils.i("AuxiliaryLocationUtils", "------------------------  收到了辅助定位广播 ")
                        deviceBean?.let {
                            val spRideStatusKey = "${it.mac ?: ""}_ride_status"
                            val status = SpUtils.getStringNotSp(spRideStatusKey)
                            // While riding, restart the location updates after a short pause
                            if (DeviceManager.typeIsConnect(it) && status == "1") {
                                RideLocationUtils.stopLocation()
                                handler.postDelayed({ RideLocationUtils.startLocation() }, 1000L)

                            }

                        }

                    }
                    else -> {}
                }
            }
        }
    }

    companion object {



        private const val TAG = "VehicleChildFragment1"

        /**
         * Message codes for the handler. Each must stay distinct, because removeMessages and
         * sendEmptyMessage match on the value.
         */
        internal const val START_RIDE = 0
        internal const val STOP_RIDE = 1

        internal const val REPORT_LOW_BATTERY = 2
        internal const val HANDLER_SWITCH_DEVICE = 3
        internal const val HANDLER_REMIND_LIST = 4
        internal const val HANDLER_RANKING = 5
        internal const val HANDLER_START_RIDE = 6
        internal const val HANDLER_END_RIDE = 7
        internal const val HANDLER_BLE_DISCONNECTED = 8
        internal const val HANDLER_BLE_READY = 9

        /**
         * The delayed sync after BLE is ready uses code 10, and the view model notification after
         * ready or after an upgrade uses code 11.
         */
        internal const val HANDLER_BLE_READY_SYNCHRONOUS_DATA = 10
        internal const val HANDLER_BLE_READY_HEARTBEAT = 11



    }


}
