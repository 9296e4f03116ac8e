/*
 * Drives a profile and vehicle settings screen: it shows the user's profile and first
 * achievements, and, for three supported vehicle types, settings rows that read from and write to
 * the connected vehicle. A sticky DeviceListEvent sets deviceBean and posts HANDLER_DEVICE_DATA.
 * The handler then loads the function menu, which hides or shows rows, and the firmware info,
 * whose observer fills the local switch fields (isKmh, isCruiseControl, isAutoCharging,
 * isRidingTrack, trackingInterval, autoShutDownTime). Toggles write a body to the vehicle session
 * through scooterViewModel.writeDataToMeter, flip the matching field, and push every field to the
 * server through synchronousData. Per-vehicle values are cached in SpUtils under keys prefixed by
 * the mac. When no link exists, getFirmvareInfo starts one and sets connectType, which lets
 * onDeviceEvent report progress.
 */
package com.calvadex.commonui.personal

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvadex.commonui.R
import com.calvadex.commonui.community.HomepageActivity
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.RemindersTimeDialog
import com.calvadex.commonui.home.MainActivity
import com.calvadex.commonui.home.RideSettingActivity
import com.calvadex.commonui.home.RidingHistoryActivity
import com.calvadex.commonui.home.SystemInfoActivity
import com.calvadex.commonui.home.VehicleInfoActivity
import com.calvadex.commonui.home.VehicleSwitchingActivity
import com.calvadex.commonui.home.VersionInfoActivity
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.dialog.SelectTypeWindow2
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.event.DeviceListEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.DeviceListResult
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.commonutils.view.MyRecyclerView
import com.calvadex.map.FenceListActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soltavex.support.ble.utils.BufferBuilder2
import org.greenrobot.eventbus.Subscribe

/**
 * Shows the personal page. It is built by the BaseFragment callbacks and listens on the event bus
 * from initView until onDestroy.
 */
class NewPersonalFragment : BaseFragment() {
    companion object {
        /**
         * The message code that handler reacts to by fetching the function menu and the firmware
         * info. Only deviceList sends it.
         */
        private const val HANDLER_DEVICE_DATA = 200
        private const val TAG = "NewPersonalFragment"
    }

    /**
     * Assigned in initView. The achievement observer, switchUnit and CommonEvent 43 all use it, so
     * initView must run before any of them, or the lateinit access throws.
     */
    private lateinit var achievementAdapter: AchievementAdapter
    /**
     * Holds the shut-down minutes last read from the cache or the firmware, where 255 displays as
     * never shutting down. The selection dialog uses it to preselect its current option.
     */
    private var autoShutDownTime = 0
    /**
     * Stays 0 unless this screen started a connection itself; getFirmvareInfo sets it to 1.
     * onDeviceEvent shows dialogs and toasts only while it is above 0, and the end states put it
     * back to 0, so links opened elsewhere stay silent here.
     */
    private var connectType = 0
    /**
     * Holds the current vehicle, taken from the sticky DeviceListEvent. It is cleared by a list
     * event with no object or by CommonEvent 42. While it is null, every mac-keyed cache key falls
     * back to an empty mac prefix.
     */
    private var deviceBean: DeviceBean? = null
    /**
     * These booleans mirror vehicle switches. The firmware observer sets them, the toggle methods
     * flip them after each write, and synchronousData sends all of them to the server together.
     */
    private var isAutoCharging = false
    private var isCruiseControl = false
    private var isRemoteDiagnosisModel = false
    private var isRidingTrack = false
    /**
     * Holds the GPS tracking interval in seconds, taken from the IoT firmware entry. Until that
     * arrives it stays 0, and the GPS dialog then preselects 1.
     */
    private var trackingInterval = 0
    /**
     * Each view model is created lazily, scoped to this fragment and built by ViewModelFactory
     * from context!!. The first access must therefore happen while the fragment is attached.
     */
    private val scooterViewModel: ScooterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(context!!)).get(ScooterViewModel::class.java)
    }
    private val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(context!!)).get(DeviceViewModel::class.java)
    }
    private val personalViewModel: PersonalViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(context!!)).get(PersonalViewModel::class.java)
    }

    //true 是公里 km/h ，false 是英里 mph
    private var isKmh = true
    /**
     * Sets the highest minute option in the shut-down dialog. It is replaced by the cached or
     * firmware maximum, and 5 applies only when neither has set it.
     */
    private var maxAutoShutDownTime = 5
    /**
     * These two lists are parallel: the label at index i describes the minute value at index i.
     * showSelectTimeDialog rebuilds both each time it opens.
     */
    private val autoShutDownTimeStrList = ArrayList<String>()
    private val autoShutDownTimeIndexList = ArrayList<Int>()

    /**
     * Holds the function keys from the server menu. showKey shows a row only when its key is
     * present here.
     */
    private val menuKey = ArrayList<String>()

    override fun setLayoutViewId(): Int {
        return R.layout.fragment_personal_new
    }

    /**
     * The fragment must be hosted by MainActivity, because the cast throws otherwise. Touching
     * scooterViewModel here also creates it through its lazy delegate.
     */
    override fun init() {
        scooterViewModel.appContext = activity as MainActivity
    }

    /**
     * Registers on the bus, paired with the unregister in onDestroy. It sets up a three-column
     * medal grid with nested scrolling off so the grid moves with the outer page, then fills the
     * two time rows from the cache.
     */
    override fun initView() {
        BusUtils.register(this)
        PublicUtils.setStatusBarView(activity!!, requireView().findViewById<View>(R.id.personal_status_bar_view))

        requireView().findViewById<MyRecyclerView>(R.id.medal_list).layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
        requireView().findViewById<MyRecyclerView>(R.id.medal_list).isNestedScrollingEnabled = false
        achievementAdapter = AchievementAdapter()
        requireView().findViewById<MyRecyclerView>(R.id.medal_list).adapter = achievementAdapter
        setBreakReminders()
        setAutoShutDownTime()
    }

    /**
     * Runs at startup, on pull-to-refresh and on CommonEvent 2. The always-on image shows the
     * local always_on_flag only while the current device's ride status is "1" and the vehicle is
     * connected. Otherwise it shows the server-backed is_always_on flag.
     */
    override fun initData() {
        personalViewModel.getUserInfo(false)
        personalViewModel.getAchievementList()
        val currentDevice = SpUtils.getStringNotSp("current_device")
        val rideStatusKey = String.format("%s_ride_status", currentDevice)
        if ("1" == SpUtils.getStringNotSp(rideStatusKey) && DeviceManager.typeIsConnect(deviceBean)) {
            switchStatus("always_on_flag", requireView().findViewById<ImageView>(R.id.always_on_img))
        } else {
            switchStatus("is_always_on", requireView().findViewById<ImageView>(R.id.always_on_img))
        }
        getFirmvareInfo()
    }

    /**
     * Fills the rest reminder row from the mac-keyed cache. For example, "15" becomes the
     * minute_des text with 15, while "0" or a missing value shows the "no" string.
     */
    private fun setBreakReminders() {
        val mac = deviceBean?.mac ?: ""
        val key = String.format("%s_rest_reminder", mac)
        val breakReminders = SpUtils.getStringNotSp(key) ?: ""
        if (!TextUtils.isEmpty(breakReminders)) {
            if (breakReminders.toInt() > 0) {
                val tv = requireView().findViewById<TextView>(R.id.break_reminders_tv)
                tv?.text = String.format(getString(R.string.minute_des), breakReminders)
            } else {
                requireView().findViewById<TextView>(R.id.break_reminders_tv)?.text = getString(R.string.no)
            }
        } else {
            requireView().findViewById<TextView>(R.id.break_reminders_tv)?.text = getString(R.string.no)
        }
    }

    /**
     * Fills the shut-down row from the cache. For example, "255" shows never_shutdown, "10" shows
     * the minute_des text with 10, and "0" or a missing value leaves the row empty.
     */
    private fun setAutoShutDownTime() {
        val mac = deviceBean?.mac ?: ""
        val key = String.format("%s_auto_shutdown_time", mac)
        val breakReminders = SpUtils.getStringNotSp(key) ?: ""
        if (!TextUtils.isEmpty(breakReminders)) {
            if (breakReminders.toInt() > 0) {
                val tv = requireView().findViewById<TextView>(R.id.auto_shutdown_time_tv)
                tv.text = if (breakReminders == "255") {
                    getString(R.string.never_shutdown)
                } else {
                    String.format(getString(R.string.minute_des), breakReminders)
                }
            } else {
                requireView().findViewById<TextView>(R.id.auto_shutdown_time_tv)?.text = ""
            }
        } else {
            requireView().findViewById<TextView>(R.id.auto_shutdown_time_tv)?.text = ""
        }
    }

    /**
     * Only reflects the stored flag on the image and never changes it, unlike switchSetting.
     */
    private fun switchStatus(key: String, imgView: ImageView) {
        if (SpUtils.getBooleanNotSp(key)) {
            imgView.setImageResource(R.drawable.switch_on)
        } else {
            imgView.setImageResource(R.drawable.switch_off)
        }
    }

    /**
     * Acts only for the three supported type keys. With a live link it asks the session for
     * firmware info. Otherwise it shows the cached firmware, clears is_unlock, marks connectType 1
     * and starts a connect. Both paths end by requesting the server's synchronized data.
     */
    private fun getFirmvareInfo() {
        deviceBean?.let {
            val typeKey = it.typeKey
            if (typeKey == "SoofunEBike_Ble_V1" || typeKey == "SoofunEBike_Circle_Ble_V1" || typeKey == "SoofunEBike_V1") {
                scooterViewModel.deviceBean = it
                scooterViewModel.deviceViewModel = deviceViewModel
                if (DeviceManager.isConnect(it.mac ?: "")) {
                    // If no session is found despite the link, the method returns here, so the
                    // server sync data below is not requested either.
                    val ishcSession = DeviceManager.getSession(it.mac) ?: return
                    scooterViewModel.getFirmwareInfo(ishcSession)
                } else {
                    scooterViewModel.getFirmwareInfoCach()
                    SpUtils.putSp("is_unlock", false)
                    connectType = 1
                    DeviceManager.connect(it.mac, deviceBean?.password, deviceBean?.typeKey ?: "")
                }
                // The server answer arrives in getSynchronousDataResult, which caches the rest
                // reminder and refreshes its row.
                deviceViewModel.getSynchronousData(it.imei ?: "")
                return
            }
        }
    }

    override fun initListener() {
        // The refresh spinner is stopped by the user info observer, which fires on both success
        // and error.
        requireView().findViewById<SwipeRefreshLayout>(R.id.personal_swipe).setOnRefreshListener { initData() }
        requireView().findViewById<ImageView>(R.id.riding_track_switch).setOnClickListener {
            // Type 0 is the riding track toggle. It writes to the vehicle only when the device is
            // operable and has a session.
            setSwitchDeviceSetting(0)
        }
        requireView().findViewById<LinearLayout>(R.id.head_layout).setOnClickListener {
            PersonalActivity.start(
                activity!!
            )
        }
        requireView().findViewById<LinearLayout>(R.id.homepage_layout).setOnClickListener {
            HomepageActivity.start(
                activity!!, SpUtils.getStringSp("sp_uid") ?: "", ""
            )
        }
        requireView().findViewById<LinearLayout>(R.id.medal_layout).setOnClickListener {
            AchievementActivity.start(
                activity!!
            )
        }
        requireView().findViewById<LinearLayout>(R.id.achievement_layout).setOnClickListener {
            AchievementActivity.start(
                activity!!
            )
        }
        requireView().findViewById<LinearLayout>(R.id.personal_information_layout)
            .setOnClickListener { PersonalActivity.start(activity!!) }
        requireView().findViewById<LinearLayout>(R.id.my_car_layout).setOnClickListener { VehicleSwitchingActivity.start(activity!!) }
        requireView().findViewById<ImageView>(R.id.cruise_control_switch).setOnClickListener {
            // Type 3 is cruise control in setSwitchAdvancedSetting. Type 0 there is automatic
            // charging.
            setSwitchAdvancedSetting(3)
        }
        requireView().findViewById<LinearLayout>(R.id.setting_personalised_layout)
            .setOnClickListener {
                // Without a device, isHaveDevice shows a toast and the activity is not opened. The
                // same guard applies to the other device-only rows below.
                if (isHaveDevice()) {
                    RideSettingActivity.start(activity!!, deviceBean)
                }
            }
        requireView().findViewById<ImageView>(R.id.automatic_charging_function_switch)
            .setOnClickListener {
                setSwitchAdvancedSetting(0)
            }
        requireView().findViewById<LinearLayout>(R.id.rest_reminder_layout).setOnClickListener {
            // Opens the reminder dialog through the overload that takes a title. The title-less
            // overload is the auto shut-down picker.
            showSelectTimeDialog(getString(R.string.rest_reminders))
        }
        requireView().findViewById<ImageView>(R.id.kmh_check_img).setOnClickListener {
            // isKmh is set before switchUnit runs. switchUnit then writes the unit to the vehicle,
            // redraws the checks and caches the choice, but only when a session exists.
            if (DeviceManager.isOperable(activity!!, deviceBean?.mac, true)) {
                isKmh = true
                switchUnit()
            }
        }
        requireView().findViewById<ImageView>(R.id.mph_check_img).setOnClickListener {
            if (DeviceManager.isOperable(activity!!, deviceBean?.mac, true)) {
                isKmh = false
                switchUnit()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.setting_auto_layout).setOnClickListener {
            if (DeviceManager.isOperable(activity!!, deviceBean?.mac, true)) {
                // Opens the title-less overload, which builds the shut-down options from the
                // cached current and maximum minutes.
                showSelectTimeDialog()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.GPS_positioning_tracking_interval_layout)
            .setOnClickListener {
                if (DeviceManager.isOperable(activity!!, deviceBean?.mac, true)) {
                    showSelectTimeDialogGPS(getString(R.string.GPS_positioning_tracking_interval))
                }
            }
        requireView().findViewById<LinearLayout>(R.id.firmware_update_layout)
            .setOnClickListener {
                if (isHaveDevice()) {
                    VersionInfoActivity.start(activity!!, deviceBean)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.drive_system_information_layout)
            .setOnClickListener {
                if (isHaveDevice()) {
                    SystemInfoActivity.start(activity!!, deviceBean)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.electronic_fence_layout)
            .setOnClickListener { skipFence() }
        requireView().findViewById<LinearLayout>(R.id.riding_record_layout).setOnClickListener {
            if (isHaveDevice()) {
                RidingHistoryActivity.start(activity!!, deviceBean)
            }
        }
        // When the ride status is "1" and the vehicle is connected, only the local always_on_flag
        // is toggled, with no server call. Otherwise the change goes to the server first, is
        // applied at once, and is reverted by modifySettingSwitchResult if the server refuses it.
        requireView().findViewById<ImageView>(R.id.always_on_img).setOnClickListener {
            val currentDevice = SpUtils.getStringNotSp("current_device")
            val rideStatusKey = String.format("%s_ride_status", currentDevice)
            if ("1" == SpUtils.getStringNotSp(rideStatusKey) && DeviceManager.typeIsConnect(deviceBean)) {
                SpUtils.putNotSp("always_on_flag", !getSwitchStatus("always_on_flag"))
                requireView().findViewById<ImageView>(R.id.always_on_img).setImageResource(
                    if(getSwitchStatus("always_on_flag")){
                        R.drawable.switch_on
                    }else{
                        R.drawable.switch_off
                    }
                )
            } else {
                // The new value is computed from the flag before it flips. For example, a stored
                // true sends "0".
                personalViewModel.modifySettingSwitch(
                    if (getSwitchStatus("is_always_on")) "0" else "1",
                    "",
                    "",
                    ""
                )
                // The cached flag and the image flip now, before the server answers. That lets the
                // error observer undo the change by flipping once more.
                switchSetting("is_always_on", requireView().findViewById<ImageView>(R.id.always_on_img))
                // 常亮按钮切换(0关闭,1打开)
                BusUtils.post(CommonEvent(5, null))
            }

        }
        requireView().findViewById<LinearLayout>(R.id.language_switch_layout)
            .setOnClickListener { LanguageActivity.start(activity!!, 2) }
        requireView().findViewById<LinearLayout>(R.id.notify_layout).setOnClickListener {
            NotifyActivity.start(
                activity!!, deviceBean
            )
        }
        requireView().findViewById<LinearLayout>(R.id.privacy_clause_layout)
            .setOnClickListener { PrivacySettingActivity.start(activity!!) }
        requireView().findViewById<LinearLayout>(R.id.feedback_layout).setOnClickListener { FeedbackActivity.start(activity!!) }
        requireView().findViewById<LinearLayout>(R.id.about_layout).setOnClickListener { AboutActivity.start(activity!!) }
        requireView().findViewById<LinearLayout>(R.id.scooter_information_layout).setOnClickListener {
            if (isHaveDevice()) {
                VehicleInfoActivity.start(activity!!, deviceBean)
            }
        }
        requireView().findViewById<LinearLayout>(R.id.alarm_receiving_setting_layout)
            .setOnClickListener {
                if (isHaveDevice()) {
                    AlarmSettingActivity.start(activity!!, deviceBean)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.anti_theft_password_setting_layout)
            .setOnClickListener {
                // Both checks must pass: a device must exist and DeviceManager.isOperable must
                // allow it for this mac.
                if (isHaveDevice() && DeviceManager.isOperable(
                        activity!!,
                        deviceBean?.mac,
                        false
                    )
                ) {
                    AntiTheftPasswordSettingActivity.start(activity!!, deviceBean)
                }
            }
    }

    /**
     * Shows the no-device toast as a side effect whenever it returns false.
     */
    private fun isHaveDevice(): Boolean {
        return if (deviceBean == null) {
            Kit.showErrorToast(R.string.no_device_added_yet)
            false
        } else {
            true
        }
    }

    /**
     * Flips the stored flag and its image together, so two calls bring back the original state.
     * The failed always-on request relies on this to undo the click.
     */
    private fun switchSetting(key: String, imgView: ImageView) {
        if (SpUtils.getBooleanNotSp(key)) {
            imgView.setImageResource(R.drawable.switch_off)
            SpUtils.putNotSp(key, false)
        } else {
            imgView.setImageResource(R.drawable.switch_on)
            SpUtils.putNotSp(key, true)
        }
    }

    /**
     * Reads the stored flag without touching the image, so a value just written with putNotSp is
     * read back at once.
     */
    private fun getSwitchStatus(key: String): Boolean {
        return SpUtils.getBooleanNotSp(key)
    }


    //公美 0：公里，1：英里/小时
    private fun switchUnit() {
        // With no session, nothing is written, redrawn or cached, even though the click handler
        // has already set isKmh.
        val session = DeviceManager.getSession(deviceBean?.mac)
        if (session != null) {
            updateUnitDisplay()
            // Sends the unit as an unsigned 16-bit value, 0 for km/h and 1 for mph, under the
            // command pair 165 and 184.
            val body = BufferBuilder2().putU16(if (isKmh) 0 else 1).buffer()
            scooterViewModel.writeDataToMeter(
                session,
                165,
                184,
                body
            )
            val mac = deviceBean?.mac ?: ""
            val key = String.format("%s_is_it_mile", mac)
            // The cached value is the inverse of isKmh, so true under the "_is_it_mile" key means
            // miles.
            SpUtils.putNotSp(key, !isKmh)
            // Rebinds the achievement rows after the unit changes. CommonEvent 43 does the same.
            achievementAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Redraws the unit checks and, when an imei exists, pushes every mirrored switch to the
     * server, including the new unitSwitch.
     */
    private fun updateUnitDisplay() {
        switchShowUnit()
        deviceBean?.imei?.let { synchronousData(it) }
    }

    /**
     * Exactly one of the two checks is ever shown as checked, chosen by isKmh.
     */
    private fun switchShowUnit() {
        if (isKmh) {
            requireView().findViewById<ImageView>(R.id.kmh_check_img)
                ?.setImageResource(R.drawable.check)
            requireView().findViewById<ImageView>(R.id.mph_check_img)
                ?.setImageResource(R.drawable.uncheck)
        } else {
            requireView().findViewById<ImageView>(R.id.kmh_check_img)
                ?.setImageResource(R.drawable.uncheck)
            requireView().findViewById<ImageView>(R.id.mph_check_img)
                ?.setImageResource(R.drawable.check)
        }
    }

    /**
     * Checks the stored current_device string rather than deviceBean, so a device id saved in
     * SpUtils is enough to open the fence list.
     */
    private fun skipFence() {
        if (!TextUtils.isEmpty(SpUtils.getStringNotSp("current_device"))) {
            FenceListActivity.start(activity!!, deviceBean)
        } else {
            Kit.showErrorToast(R.string.no_device_added_yet)
        }
    }

    /**
     * Builds the options as never shutting down (255) followed by 1 to maxAutoShutDownTime
     * minutes. For example, a maximum of 5 gives the values 255, 1, 2, 3, 4, 5. A cached value of
     * 3 preselects index 3, while 0 or 7 is absent and preselects index 0.
     */
    private fun showSelectTimeDialog() {
        val mac = deviceBean?.mac ?: ""
        val key = String.format("%s_auto_shutdown_time", mac)
        val value = SpUtils.getStringNotSp(key) ?: ""
        if (!TextUtils.isEmpty(value)) {
            // A missing cached value keeps the previous autoShutDownTime.
            autoShutDownTime = value.toInt()
        }
        val mac1 = deviceBean?.mac ?: ""
        val key1 = String.format("%s_max_auto_shutdown_time", mac1)
        val value1 = SpUtils.getStringNotSp(key1) ?: ""
        if (!TextUtils.isEmpty(value1)) {
            maxAutoShutDownTime = value1.toInt()
        }
        autoShutDownTimeStrList.clear()
        autoShutDownTimeIndexList.clear()
        autoShutDownTimeStrList.add(getString(R.string.never_shutdown))
        autoShutDownTimeIndexList.add(255)
        // If the maximum is below 1, the range is empty and only the never-shutdown option is
        // offered.
        for (i in 1..maxAutoShutDownTime) {
            autoShutDownTimeStrList.add(String.format(getString(R.string.minute_des), "$i"))
            autoShutDownTimeIndexList.add(i)
        }
        val selectIndex = if (autoShutDownTimeIndexList.contains(autoShutDownTime)) {
            autoShutDownTimeIndexList.indexOf(autoShutDownTime)
        } else {
            0
        }
        SelectTypeWindow2(
            activity!!,
            requireView().findViewById<LinearLayout>(R.id.setting_auto_layout),
            autoShutDownTimeStrList,
            getString(R.string.set_automatic_shutdown_time),
            object :
                SelectTypeWindow2.SelectTypeWindowCall {
                // Maps the picked position back to minutes through the parallel list. It caches
                // the minutes, refreshes the row and writes them as an unsigned 16-bit value under
                // 165 and 180. Without a session the choice is dropped.
                override fun typeCall(value: String, position: Int) {
                    val session = DeviceManager.getSession(deviceBean?.mac)
                    if (session != null) {
                        autoShutDownTime = autoShutDownTimeIndexList[position]
                        val mac2 = deviceBean?.mac ?: ""
                        val key = String.format("%s_auto_shutdown_time", mac2)
                        SpUtils.putNotSp(key, autoShutDownTime.toString())
                        setAutoShutDownTime()
                        val body = BufferBuilder2().putU16(autoShutDownTime).buffer()
                        scooterViewModel.writeDataToMeter(
                            session,
                            165,
                            180,
                            body
                        )
                    }
                }
            }, selectIndex
        )
    }

    /**
     * A missing cached reminder starts the dialog at 0. On confirm the minutes are cached, shown
     * and sent only to the server under sysRestRemind; nothing is written to the vehicle session
     * here.
     */
    private fun showSelectTimeDialog(title: String) {
        var tempTime = ""
        val mac = deviceBean?.mac ?: ""
        val key = String.format("%s_rest_reminder", mac)
        val value = SpUtils.getStringNotSp(key) ?: ""
        tempTime = if (TextUtils.isEmpty(value)) {
            "0"
        } else {
            value
        }
        val dialog = RemindersTimeDialog(activity!!)
        dialog.setTitle(title)
        dialog.setTime(tempTime.toInt())
        dialog.setDesStr(getString(R.string.minute_des))
        dialog.setOnConfirmListener(object : RemindersTimeDialog.OnConfirmListener {
            override fun onConfirm(time: Int) {
                val mac1 = deviceBean?.mac ?: ""
                val key1 = String.format("%s_rest_reminder", mac1)
                SpUtils.putNotSp(key1, time.toString())
                setBreakReminders()
                val map = HashMap<String, String>()
                val imei = deviceBean?.imei ?: ""
                map["imei"] = imei
                map["sysRestRemind"] = "$time"
                deviceViewModel.synchronousData(map)
            }

            override fun onClose() {}
        })
        dialog.show()
    }

    /**
     * Offers 1 to 10 seconds. Any interval outside that range, such as 0 before firmware info
     * arrives, preselects 1.
     */
    private fun showSelectTimeDialogGPS(title: String) {
        val dialog = RemindersTimeDialog(activity!!)
        dialog.setTitle(title)
        dialog.setArrayInt1(arrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10))
        dialog.setTime(if (trackingInterval in 1..10) trackingInterval else 1)
        dialog.setDesStr(getString(R.string.second_des))
        dialog.setOnConfirmListener(object : RemindersTimeDialog.OnConfirmListener {
            // Only with a session is the value written as an unsigned 16-bit value under 16 and
            // 80, and only then are the field and the label updated. The interval is neither
            // cached nor synced to the server here.
            override fun onConfirm(time: Int) {
                val session = DeviceManager.getSession(deviceBean?.mac)
                if (session != null) {
                    val body = BufferBuilder2().putU16(time).buffer()
                    scooterViewModel.writeDataToMeter(
                        session,
                        16,
                        80,
                        body
                    )
                    trackingInterval = time
                    requireView().findViewById<TextView>(R.id.tv_GPS_positioning_tracking_interval)
                        .text = String.format(getString(R.string.second_des), "$time")
                }
            }

            override fun onClose() {}
        })
        dialog.show()
    }

    /**
     * Does nothing unless the device is operable and has a session. Type 0 handles automatic
     * charging under 16 and 50, type 3 handles cruise control under 163 and 208, and any other
     * type is ignored.
     */
    private fun setSwitchAdvancedSetting(type: Int) {
        if (!DeviceManager.isOperable(activity!!, deviceBean?.mac, false)) {
            return
        }
        val session = DeviceManager.getSession(deviceBean?.mac)
        if (session != null) {
            when (type) {
                0 -> {
                    // Writes the opposite of the current state as one unsigned byte. For example,
                    // isAutoCharging false writes 1, then the flag becomes true and the image
                    // shows switch_on.
                    val body = BufferBuilder2().putU8(if (isAutoCharging) 0 else 1).buffer()
                    scooterViewModel.writeDataToMeter(
                        session,
                        16,
                        50,
                        body
                    )
                    // The flag flips as soon as the write is requested, without waiting for a
                    // result. writeDataResult is observed with an empty body.
                    isAutoCharging = !isAutoCharging
                    requireView().findViewById<ImageView>(R.id.automatic_charging_function_switch)
                        .setImageResource(
                            if (isAutoCharging) R.drawable.switch_on
                            else R.drawable.switch_off
                        )
                    // Syncs after the flip, so the server receives the new autoCharge value
                    // together with all the other mirrored switches.
                    deviceBean?.imei?.let { synchronousData(it) }
                }
                3 -> {
                    val body = BufferBuilder2().putU8(if (isCruiseControl) 0 else 1).buffer()
                    scooterViewModel.writeDataToMeter(
                        session,
                        163,
                        208,
                        body
                    )
                    isCruiseControl = !isCruiseControl
                    requireView().findViewById<ImageView>(R.id.cruise_control_switch)
                        .setImageResource(if (isCruiseControl) R.drawable.switch_on else R.drawable.switch_off)
                    deviceBean?.imei?.let { synchronousData(it) }
                }
            }
        }

    }

    /**
     * Sends every mirrored switch as "1" or "0", with unitSwitch "0" for km/h to match the value
     * written to the meter. The server therefore always receives the whole set, not only the
     * switch that changed.
     */
    private fun synchronousData(imei: String) {
        val map = HashMap<String, String>()
        map["imei"] = imei
        map["cruiseControl"] = if (isCruiseControl) "1" else "0"
        map["autoCharge"] = if (isAutoCharging) "1" else "0"
        map["unitSwitch"] = if (isKmh) "0" else "1"
        map["remoteDiagnosisModel"] = if (isRemoteDiagnosisModel) "1" else "0"
        map["rideTrackUpload"] = if (isRidingTrack) "1" else "0"
        deviceViewModel.synchronousData(map)
    }

    /**
     * Reports the ride-track state to the server only while the vehicle is connected. It sends the
     * device id, or an empty string when there is none.
     */
    private fun trackSwitch(status: Int) {
        if (DeviceManager.isConnect(deviceBean?.mac)) {
            deviceViewModel.trackSwitch(deviceBean?.id ?: "", "$status")
        }
    }

    /**
     * Only type 0, the riding track, is handled. It writes the opposite state as one unsigned byte
     * under 16 and 87, tells the server, then flips the flag and the image.
     */
    private fun setSwitchDeviceSetting(type: Int) {
        if (!DeviceManager.isOperable(activity!!, deviceBean?.mac, false)) {
            return
        }
        val session = DeviceManager.getSession(deviceBean?.mac)
        when (type) {
            0 -> {
                if (session == null) return
                val body = BufferBuilder2().putU8(if (isRidingTrack) 0 else 1).buffer()
                scooterViewModel.writeDataToMeter(
                    session,
                    16,
                    87,
                    body
                )
                // The status is computed before the flip, so it equals the value just written to
                // the vehicle.
                trackSwitch(if (isRidingTrack) 0 else 1)
                isRidingTrack = !isRidingTrack
                requireView().findViewById<ImageView>(R.id.riding_track_switch)
                    .setImageResource(if (isRidingTrack) R.drawable.switch_on else R.drawable.switch_off)
            }
            else -> {
            }
        }
    }

    override fun initSubscribe() {
        // Stops the refresh spinner first, on error and on success alike. It then caches seven
        // server switches, shows the nickname and note, and loads the avatar.
        personalViewModel.getUserInfoResult.observe(this, Observer { t ->
            t?.let {
                requireView().findViewById<SwipeRefreshLayout>(R.id.personal_swipe)
                    .setRefreshing(false)
                it.error?.let { t1 -> Kit.showErrorToast(t1) }
                it.success?.let { data ->
                    with(data) {
                        // Each server switch is stored as a boolean: an empty value or "0" gives
                        // false, and any other text gives true. For example, "2" is stored as
                        // true.
                        SpUtils.putNotSp(
                            "is_always_on",
                            !TextUtils.isEmpty(it.success!!.screenSwitch) && it.success!!.screenSwitch != "0"
                        )
                        SpUtils.putNotSp(
                            "is_alarm",
                            !TextUtils.isEmpty(it.success!!.lockPoliceSwitch) && it.success!!.lockPoliceSwitch != "0"
                        )
                        SpUtils.putNotSp(
                            "is_low_power",
                            !TextUtils.isEmpty(it.success!!.lowBatterySwitch) && it.success!!.lowBatterySwitch != "0"
                        )
                        SpUtils.putNotSp(
                            "is_fence",
                            !TextUtils.isEmpty(it.success!!.enclosurePoliceSwitch) && it.success!!.enclosurePoliceSwitch != "0"
                        )
                        SpUtils.putNotSp(
                            "is_push",
                            !TextUtils.isEmpty(it.success!!.appNoticeSwitch) && it.success!!.appNoticeSwitch != "0"
                        )
                        SpUtils.putNotSp(
                            "is_sms",
                            !TextUtils.isEmpty(it.success!!.smsNoticeSwitch) && it.success!!.smsNoticeSwitch != "0"
                        )
                        SpUtils.putNotSp(
                            "is_mail",
                            !TextUtils.isEmpty(it.success!!.emailNoticeSwitch) && it.success!!.emailNoticeSwitch != "0"
                        )
                        requireView().findViewById<TextView>(R.id.nickname_tv).text =
                            it.success!!.nickname ?: ""
                        requireView().findViewById<TextView>(R.id.introduction_tv).text =
                            it.success!!.note ?: ""
                        val options: RequestOptions =
                            RequestOptions().circleCrop().placeholder(DeviceManager.getDefaultHead())
                                .error(DeviceManager.getDefaultHead())
                        // The avatar is cropped to a circle. The default head serves as
                        // placeholder, as error image and as the source when avatar is empty.
                        Glide.with(this@NewPersonalFragment)
                            .load(if (!TextUtils.isEmpty(avatar)) avatar else DeviceManager.getDefaultHead())
                            .apply(options).into(requireView().findViewById(R.id.avatar_img))
                    }
                }
            }
        })
        // Clears the grid, then adds at most the first three results. For example, five results
        // show three, and an empty list leaves the grid empty.
        personalViewModel.getAchievementListResult.observe(this, Observer { t ->
            t?.let {
                it.error?.let { t1 -> Kit.showErrorToast(t1) }
                it.success?.let { data ->
                    achievementAdapter.data.clear()
                    achievementAdapter.notifyDataSetChanged()
                    if (it.success!!.isNotEmpty()) {
                        for (i in 0 until minOf(it.success!!.size, 3)) {
                            achievementAdapter.addData(it.success!![i])
                        }
                    }
                }
            }
        })
        // Entries are handled by type: 5 fills the unit and shut-down values, 3 fills cruise
        // control, and 1 fills the ride track, automatic charging and GPS interval. Other types
        // are ignored.
        scooterViewModel.getScooterFirmwareResult.observe(this, Observer { t ->
            t?.let {
                it.error?.let { t1 -> Kit.showErrorToast(t1) }
                it.success?.let { data ->
                    with(data) {
                        for (deviceFirmwareTypeInfo in it.success!!) {
                            when (deviceFirmwareTypeInfo.type) {
                                5 -> {
                                    val bfMeterInfo = deviceFirmwareTypeInfo.bfMeterInfo
                                    // isKmh is true only when meter info exists and unitSwitch is
                                    // 0. Missing meter info shows mph.
                                    isKmh = bfMeterInfo != null && bfMeterInfo.unitSwitch == 0
                                    updateUnitDisplay()
                                    // Missing meter info gives a shut-down time of 0 and a maximum
                                    // of 5. Both are cached under the mac so the dialog and
                                    // setAutoShutDownTime read them back.
                                    autoShutDownTime = deviceFirmwareTypeInfo.bfMeterInfo?.autoShutDown ?: 0
                                    maxAutoShutDownTime = deviceFirmwareTypeInfo.bfMeterInfo?.maxAutoShutDown ?: 5
                                    val mac = deviceBean?.mac ?: ""
                                    SpUtils.putNotSp(String.format("%s_auto_shutdown_time", mac), autoShutDownTime.toString())
                                    SpUtils.putNotSp(String.format("%s_max_auto_shutdown_time", mac), maxAutoShutDownTime.toString())
                                    setAutoShutDownTime()
                                }
                                3 -> {
                                    isCruiseControl = deviceFirmwareTypeInfo.bfControllerInfo?.cruiseControl == 1
                                    requireView().findViewById<ImageView>(R.id.cruise_control_switch)
                                        .setImageResource(
                                            if (isCruiseControl) R.drawable.switch_on
                                            else R.drawable.switch_off
                                        )
                                }
                                1 -> {
                                    isRidingTrack =
                                        deviceFirmwareTypeInfo?.bfIotFunctionInfo?.ride_route == 1
                                    // Each time the IoT entry arrives, the server is told the
                                    // ride-track state read from the vehicle, provided the vehicle
                                    // is connected.
                                    trackSwitch(if (isRidingTrack) 1 else 0)
                                    requireView().findViewById<ImageView>(R.id.riding_track_switch)
                                        .setImageResource(
                                            if (isRidingTrack) R.drawable.switch_on
                                            else R.drawable.switch_off
                                        )
                                    isAutoCharging =
                                        deviceFirmwareTypeInfo?.bfIotFunctionInfo?.backupCharge == 1
                                    requireView().findViewById<ImageView>(R.id.automatic_charging_function_switch)
                                        .setImageResource(
                                            if (isAutoCharging) R.drawable.switch_on
                                            else R.drawable.switch_off
                                        )
                                    // A missing interval becomes 0, which the label shows as is
                                    // and the GPS dialog preselects as 1.
                                    trackingInterval =
                                        deviceFirmwareTypeInfo?.bfIotFunctionInfo?.gpsInterval ?: 0
                                    requireView().findViewById<TextView>(R.id.tv_GPS_positioning_tracking_interval)
                                        .text =
                                        String.format(
                                            getString(R.string.second_des),
                                            "$trackingInterval"
                                        )
                                }
                            }
                        }
                    }
                }
            }
        })
        personalViewModel.modifySettingSwitchResult.observe(this, Observer { result ->
            // Only the always-on switch sends this request; a refused change takes it back.
            result?.error?.let {
                Kit.showErrorToast(it)
                // Flipping the flag a second time restores the state the click changed. Reposting
                // event 5 lets listeners read the restored value.
                switchSetting("is_always_on", requireView().findViewById<ImageView>(R.id.always_on_img))
                BusUtils.post(CommonEvent(5, null))
            }
        })
        deviceViewModel.trackSwitchResult.observe(this, Observer { })
        // Flattens every child's function key into menuKey, where a null key becomes an empty
        // string that matches no row. showView runs after showMenuKey, and both act on some of the
        // same rows.
        deviceViewModel.getFunctionMenuResult.observe(this, Observer { t ->
            t?.let {
                it.error?.let { t1 -> Kit.showErrorToast(t1) }
                it.success?.let { data ->
                    menuKey.clear()
                    for (menu in it.success!!){
                        for (child in menu.children){
                            menuKey.add(child.functionKey ?: "")
                        }
                    }
                    showMenuKey()
                    showView(deviceBean?.typeKey ?: "")
                }
            }
        })
        scooterViewModel.writeDataResult.observe(this, Observer { })
        // Caches a non-blank rest reminder from the server under the current mac and refreshes its
        // row. A null or blank value leaves the cache untouched.
        deviceViewModel.getSynchronousDataResult.observe(this, Observer { t ->
            t?.let {
                it.error?.let { t1 -> Kit.showErrorToast(t1) }
                it.success?.let { data ->
                    data.sysRestRemind?.let {
                        if (!TextUtils.isEmpty(it)) {
                            SpUtils.putNotSp(String.format("%s_rest_reminder", deviceBean?.mac ?: ""), data.sysRestRemind.toString())
                            setBreakReminders()
                        }
                    }

                }
            }
        })
    }

    /**
     * Hides every listed row whose key is missing from menuKey. An empty menu therefore hides all
     * of them.
     */
    private fun showMenuKey() {
        /**
         *  区域围栏
         * "areaFence"
         *  骑行记录
         * "rideRecord"
         *  轨迹上传
         * "rideTrackUpload"
         *  整车信息
         * "bikeInfo"
         *  OTA升级
         * "OTA"
         *  提示音设置
         * "warnSetting"
         *  自动充电功能
         * "autoCharge"
         *  个性化设置
         * "personalizedRide"
         *  系统信息
         * "driverInfo"
         *  单位切换
         * "unitSwitch"
         *  休息助手
         * "sysRestRemind"
         *  骑行记录定位间隔设置
         * "GPSInterval"
         *  自动关机
         * "outoPowerOff"
         */
        showKey(requireView().findViewById<LinearLayout>(R.id.scooter_information_layout), "bikeInfo")
        showKey(requireView().findViewById<LinearLayout>(R.id.setting_personalised_layout), "personalizedRide")
        showKey(requireView().findViewById(R.id.automatic_charging_function_layout), "autoCharge")
        showKey(requireView().findViewById(R.id.unit_switching_layout), "unitSwitch")
        showKey(requireView().findViewById(R.id.setting_auto_layout), "outoPowerOff")
        showKey(requireView().findViewById(R.id.GPS_positioning_tracking_interval_layout), "GPSInterval")
        showKey(requireView().findViewById(R.id.alarm_receiving_setting_layout), "warnSetting")
        showKey(requireView().findViewById(R.id.drive_system_information_layout), "driverInfo")
        showKey(requireView().findViewById(R.id.firmware_update_layout), "OTA")
        showKey(requireView().findViewById(R.id.electronic_fence_layout), "areaFence")
        showKey(requireView().findViewById(R.id.rest_reminder_layout), "sysRestRemind")
        showKey(requireView().findViewById(R.id.riding_track_layout), "rideTrackUpload")
        showKey(requireView().findViewById(R.id.riding_record_layout), "rideRecord")
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden row takes no space.
     */
    private fun showKey(ll: LinearLayout, key: String) {
        ll.visibility = if (menuKey.contains(key)) View.VISIBLE else View.GONE
    }

    /**
     * Applies per-type visibility to eight rows. Each row gets its own fixed five values, passed
     * with the type key to PublicUtils.showView.
     */
    private fun showView(typeKey: String) {
        // 个性化设置
        PublicUtils.showView(
            typeKey,
            requireView().findViewById<LinearLayout>(R.id.setting_personalised_layout),
            1,
            1,
            2,
            2,
            1
        )
        // >>密码修改
        PublicUtils.showView(
            typeKey,
            requireView().findViewById<LinearLayout>(R.id.anti_theft_password_setting_layout),
            2,
            2,
            2,
            2,
            1
        )
        // 自动充电功能
        PublicUtils.showView(
            typeKey,
            requireView().findViewById<LinearLayout>(R.id.automatic_charging_function_layout),
            2,
            2,
            2,
            2,
            2
        )
        // 亮灯告警接收设定
        PublicUtils.showView(
            typeKey,
            requireView().findViewById<LinearLayout>(R.id.alarm_receiving_setting_layout),
            1,
            2,
            2,
            2,
            2
        )
        // 驱动系统信息
        PublicUtils.showView(
            typeKey,
            requireView().findViewById<LinearLayout>(R.id.drive_system_information_layout),
            1,
            1,
            2,
            2,
            1
        )
        // 固件升级
        PublicUtils.showView(
            typeKey,
            requireView().findViewById<LinearLayout>(R.id.firmware_update_layout),
            1,
            1,
            2,
            2,
            1
        )
        // 电子围栏
        PublicUtils.showView(
            typeKey,
            requireView().findViewById<LinearLayout>(R.id.electronic_fence_layout),
            2,
            2,
            2,
            2,
            2
        )
        // 骑行轨迹上传
        PublicUtils.showView(
            typeKey,
            requireView().findViewById<LinearLayout>(R.id.riding_track_layout),
            2,
            2,
            2,
            2,
            2
        )

    }

    /**
     * Being sticky, it also receives the last list event posted before registration in initView.
     * Only type 0 is handled: supported types trigger the data load and show the vehicle settings,
     * other types hide them, and a null object clears the device.
     */
    @Subscribe(sticky = true)
    fun deviceList(event: DeviceListEvent) {
        if (event.type == 0) {
            event.`object`?.let {
                deviceBean = (it as DeviceListResult).currentDeviceBean
                when (deviceBean?.typeKey) {
                    "SoofunEBike_Ble_V1", "SoofunEBike_Circle_Ble_V1", "SoofunEBike_V1" -> {
                        // Posting to the handler defers the menu and firmware loading until after
                        // this event callback returns, running it on the main looper.
                        handler.sendEmptyMessage(HANDLER_DEVICE_DATA)
                        showView(deviceBean?.typeKey ?: "")
                        requireView().findViewById<LinearLayout> (R.id.vehicle_setting_layout)?.visibility = View.VISIBLE

                    }
                    else -> {
                        requireView().findViewById<LinearLayout>(R.id.vehicle_setting_layout)?.visibility =
                            View.GONE
                    }
                }
            } ?: run {
                deviceBean = null
                requireView().findViewById<LinearLayout>(R.id.vehicle_setting_layout)?.visibility =
                    View.GONE
            }
        }
    }

    /**
     * Handles app events: 2 reloads data, 42 forgets the device, 43 applies a unit passed as a
     * Boolean, 44 refreshes the rest reminder and 47 refreshes the shut-down time.
     */
    @Subscribe
    fun refreshData(event: CommonEvent) {
        when (event.type) {
            2 -> {
                initData()
            }
            42 -> {
                deviceBean = null
            }
            43 -> {
                event.`object`?.let {
                    // The event object must be a Boolean, or the cast throws. Only the display
                    // changes here; nothing is written to the vehicle or the server.
                    isKmh = it as Boolean
                    switchShowUnit()
                    achievementAdapter.notifyDataSetChanged()
                }

            }

            44 -> {
                setBreakReminders()
            }
            47 ->{
                setAutoShutDownTime()
            }
        }
    }

    /**
     * Responds only while connectType is above 0, which is set when getFirmvareInfo started a
     * connection. The disconnect, no-support and not-found statuses dismiss the dialog, toast and
     * reset connectType to 0.
     */
    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        when (event.status) {
            // 连接断开
            DeviceEvent.STATUS_DISCONNECTED -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
                    connectType = 0
                }
            }

            // 连接中
            DeviceEvent.STATUS_CONNECTING -> {
                if (connectType > 0) {
                    BLEConnectDialog.show(context, getString(R.string.connecting))
                }
            }

            // 已连接
            DeviceEvent.STATUS_CONNECTED -> {
                // Being connected does not end the attempt. connectType stays set until
                // STATUS_READY or a failure status arrives.
                if (connectType > 0) {
                    Kit.showSuccessToast(R.string.connected)
                }
            }

            // 协议不支持
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_support)
                    connectType = 0
                }
            }

            // 认证通过
            DeviceEvent.STATUS_READY -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()

                }
                if (connectType == 1) {
                    // This screen's attempt ends here. The event may be another vehicle's, so only
                    // a live link of this one reloads (else getFirmvareInfo would connect again).
                    connectType = 0
                    if (DeviceManager.isConnect(deviceBean?.mac)) getFirmvareInfo()
                }
            }

            // 未找到设备
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_found)
                    connectType = 0
                }
            }
        }
    }

    /**
     * Created with the fragment on the main looper, so it exists before bus registration delivers
     * any list event. It asks for the function menu by device type with "232", then reloads the
     * firmware info.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HANDLER_DEVICE_DATA -> {
                    deviceViewModel.getFunctionMenu(deviceBean?.type ?: "", "232")
                    getFirmvareInfo()
                }
            }
        }
    }


    /**
     * Unregisters from the bus, paired with the register call in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        BusUtils.unregister(this)
    }
}
