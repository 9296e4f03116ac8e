package com.calvadex.commonui.home

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.FaultAlarmDialog
import com.calvadex.commonui.dialog.FenceAlarmDialog
import com.calvadex.commonui.dialog.FirmwareUpgradeDialog
import com.calvadex.commonui.dialog.NewMobileAlarmDialog
import com.calvadex.commonui.dialog.RemindAutoOffDialog
import com.calvadex.commonui.dialog.RideStartDialog
import com.calvadex.commonui.home.viewmodel.CableLockViewModel
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.viewmodel.NavigationMapUpdateViewModel
import kotlinx.android.synthetic.main.fragment_vehicle_child_1.view.*
import java.util.ArrayList

/**
 * This fragment shows live vehicle data from the layout in setLayoutViewId and receives real-time
 * callbacks.
 */
class VehicleChildFragment1 : BaseFragment(), RealTimeProcess.RealtimeProcessListener {
    private var newMobileDialog :NewMobileAlarmDialog? = null
    private var firmwareUpgradeDialog :FirmwareUpgradeDialog? = null
    private var fenceDialog :FenceAlarmDialog? = null
    private var faultAlarmDialog :FaultAlarmDialog? = null
    private var remindAutoOffDialog: RemindAutoOffDialog? = null
    private var rideStartDialog: RideStartDialog? = null
    private var alarmReceiver: AlarmReceiver? = null
    private var isReportTargetKilometer = false
    private var isReportTargetTime = false
    private var isReportLowBattery = false
    var isSendErrorInterval = false
    private var setType = 0
    private var totalDistance = 0.0
    private var curentAntiTheftMode = false
    var isErrorRepeatReminder = false
    var currentRideLightStatus = false
    var currentRideGear = 0
    private var totalGear = 0
    private var currentSportModel = 0
    private var rideStartSettingStatus = 0

    lateinit var remindAdapter: HomeRemindAdapter
    val mileageArray = arrayListOf("0.5", "1", "2", "5", "10", "20")
    val timeArray = arrayListOf("0.01", "0.5", "1", "2", "3", "5", "10")
    private val menuKey = ArrayList<String>()


    var timeTarget = 0.0
    var mileageTarget = 0.0
    var useTimestamp = 0L
    private var mVehicleErrorCode = 0

    private var isFirst = true
    private var isShowUpgradeDialog = true

    var totalRideTime_h = "00"
    var totalRideTime_m = "00"

    private var startTotalMileage = "-1"
    private var endTotalMileage = "0.00"
    private var startTotalCalorie = "0"
    private var endTotalCalorie = "0"


    /**
     * This holds hours and minutes as "HH:MM", matching the separate "00" fields around it.
     */
    private var totalRideTime = "00:00"
    private var currentRideTime_h = "00"
    private var currentRideTime_m = "00"
    var currentRideTime = "00:00"
    private var currentRidePower = "0"
    private var currentRideSpeed = "0.00"
    var currentRideDistance = "0.00"

    // Display data
    private var totalMileage = "0"
    private var averageSpeed = "0.00"
    private var maxSpeed = "0.00"
    var calories = "0"
    private var totalCalories = "0"
    private var currentGpsNumber = "0" // Current number of GPS
    private var currentSignalNumber = "0" // Current number of signals
    private var emainingMileage = "--"
    private var duration = "0"
    private var mapRideDistance = "0.00"
    private var mapMaxSpeed = "0.00"
    private var mapAverageSpeed = "0.00"
    private var mapCalories = "0"
    private var lastRideDistance = "0.00"

    // Value is displayed in km/h default is true
    private var isKmh = true




    internal var deviceBean: DeviceBean? = null


    private var deviceList = ArrayList<DeviceBean>()
    private var versionInfoList = ArrayList<VersionInfoBean>()



    /**
     * This handler is bound to the main looper, so anything posted to it runs on the UI thread.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
    }


    private val deviceViewModel: DeviceViewModel by lazy {
        // The view models are created on first use, and that first use must happen while the
        // fragment is attached, because a null context throws there. Each is scoped to this
        // fragment, so repeated reads return the same instance.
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

    override fun setLayoutViewId(): Int {
        return R.layout.fragment_vehicle_child_1
    }

    override fun initView() {
        // This flag is true only for the first onResume after the view is built. onStop clears it,
        // so later resumes pass false to connectBle.
        isFirst = true
        // This fragment is registered on the bus before the views below are set up.
        BusUtils.register(this)
        initFont()
        // requireView throws unless the view exists, so initView must run after the layout is
        // inflated.
        requireView().remind_list.layoutManager = LinearLayoutManager(getContext()!!, LinearLayoutManager.VERTICAL, false)
        remindAdapter = HomeRemindAdapter()
        requireView().remind_list.adapter = remindAdapter

        // ProgressBar.setMin exists only from API 26. Older versions keep the default minimum of
        // 0, so the range is 0 to 100 on all versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireView().ranking_progress.min = 0
        }
        requireView().ranking_progress.max = 100
    }


    /**
     * The "Number" font is applied only to the numeric read-outs listed here.
     */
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

    override fun onResume() {
        super.onResume()
        startTimer()
        // This runs on every resume, after the timer has started, with the flag from initView or
        // onStop.
        connectBle(isFirst)
    }

    override fun onStop() {
        super.onStop()
        isFirst = false
    }

    override fun onStart() {
        super.onStart()
        // The upgrading flag is cleared every time the fragment becomes visible.
        scooterViewModel.setUpgrading(false)
    }

    companion object {



        private const val TAG = "VehicleChildFragment1"

        /**
         * The ride codes and handler codes together take the values 0 to 11. A new code needs a
         * value that is not already used, so each message maps to only one case.
         */
        private const val START_RIDE = 0
        private const val STOP_RIDE = 1

        private const val REPORT_LOW_BATTERY = 2
        private const val HANDLER_SWITCH_DEVICE = 3
        private const val HANDLER_REMIND_LIST = 4
        private const val HANDLER_RANKING = 5
        private const val HANDLER_START_RIDE = 6
        private const val HANDLER_END_RIDE = 7
        private const val HANDLER_BLE_DISCONNECTED = 8
        private const val HANDLER_BLE_READY = 9

        private const val HANDLER_BLE_READY_SYNCHRONOUS_DATA = 10
        private const val HANDLER_BLE_READY_HEARTBEAT = 11



    }


}
