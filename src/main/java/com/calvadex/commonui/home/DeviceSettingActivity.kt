/*
 * Shows and edits the settings of one scooter, whose DeviceBean arrives as an intent extra.
 * initData either asks the live BLE session for firmware info or loads the cached info and starts
 * a connection, and it also fetches the cloud settings by IMEI. The observers in initSubscribe
 * then fill the Boolean switch flags and redraw the switch images. Each switch tap writes one byte
 * to the meter through ScooterViewModel, flips its flag and redraws its image, and some taps also
 * push a key/value map to the cloud. connectType decides whether BLE events from the EventBus show
 * connection feedback and whether a finished connection runs initData again.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.AgreementDialog
import com.calvadex.commonui.dialog.RemindersTimeDialog
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.dialog.ModifyDialog
import com.calvadex.commonutils.dialog.RequestDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.soltavex.support.ble.utils.BufferBuilder2
import java.io.Serializable
import java.util.HashMap
import org.greenrobot.eventbus.Subscribe

/**
 * 设备设置页面
 */
class DeviceSettingActivity : BaseActivity(){

    companion object {
        private val TAG = DeviceSettingActivity::class.java.simpleName

        /**
         * Puts the bean under the "deviceBean" key, which init reads back with the same key. A
         * null bean is accepted, and every later mac-keyed lookup then uses an empty mac.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, DeviceSettingActivity::class.java)
            intent.putExtra("deviceBean", deviceBean as Serializable?)
            context.startActivity(intent)
        }
    }

    /**
     * Both view models come from the same ViewModelFactory. initData hands this one to
     * scooterViewModel.
     */
    private val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java)
    }

    private val scooterViewModel: ScooterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(ScooterViewModel::class.java)
    }
    /**
     * Set once in init from the intent extra and never replaced. Its mac keys the BLE session and
     * the stored rest reminder, and its imei keys every cloud sync map.
     */
    private var deviceBean: DeviceBean? = null
    /**
     * The switch flags below all start false until a firmware result of type 1 sets them. Each tap
     * handler reads its flag to pick the byte it writes before flipping it, so a tap before data
     * arrives writes 1.
     */
    private var isRidingTrack = false //骑行轨迹
    private var isAntiTheftMode = false //防盗模式
    private var isModeOfTransport = false // 运输模式
    private var isMoveAlarm = false //移动告警
    private var isGroundAlarm = false //倒落告警
    private var isRemoveAlarm = false //车锁被拆告警
    private var isLowBatteryAlarm = false //低电量报警
    /**
     * km/h is encoded as 0 and mph as 1, both in the meter write and in the cloud "unitSwitch"
     * value.
     */
    private var isKmh = true // 单位是否为km/h
    /**
     * Only initData's disconnected branch sets this to 1. Each handler that opens another screen
     * resets it to 0 first, so connection events raised while that screen is in use stay silent
     * here and do not re-run initData.
     */
    var connectType = 0 // 连接类型0:需要直接跳转,1:弹框提示

    override fun setLayoutViewId(): Int {
        return R.layout.activity_device_setting
    }

    override fun init() {
        // The cast tolerates a missing extra and yields null.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        scooterViewModel.appContext = this
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.car_set)
        findViewById<TextView>(R.id.vehicle_name_tv).text =
            deviceBean?.name ?: ""
        setBreakReminders()
    }

    private fun setBreakReminders() {
        // The reminder minutes are stored under "<mac>_rest_reminder". For example, "15" is shown
        // through the minute_des format, while "0", a negative value or an empty string shows
        // "no". The stored value must be an integer string, because toInt throws on anything else.
        val time: String =
            SpUtils.getStringNotSp(String.format("%s_rest_reminder", deviceBean?.mac ?: "")) ?: ""
        if (!TextUtils.isEmpty(time)) {
            if (time.toInt() > 0) {
                findViewById<TextView>(R.id.break_reminders_tv)?.text =  String.format(getString(R.string.minute_des),time)
            } else {
                findViewById<TextView>(R.id.break_reminders_tv)?.text = getString(R.string.no)
            }
        } else {
            findViewById<TextView>(R.id.break_reminders_tv)?.text = getString(R.string.no)
        }
    }

    /**
     * The `return` inside apply leaves initData itself, so a connected device without a session
     * also skips the cloud fetch. The RequestDialog shown here is dismissed by the firmware
     * observer in initSubscribe.
     */
    override fun initData() {
        deviceBean?.apply {
            scooterViewModel.deviceBean = this
            scooterViewModel.deviceViewModel = deviceViewModel
            if (DeviceManager.isConnect(mac ?: "")) {
                val session = DeviceManager.getSession(mac) ?: return
                RequestDialog.show(this@DeviceSettingActivity)
                scooterViewModel.getFirmwareInfo(session)
            } else {
                // Cached info fills the switches while the connection is pending. Event status 6
                // then calls initData again because connectType is 1, and that second pass takes
                // the connected branch.
                scooterViewModel.getFirmwareInfoCach()
                SpUtils.putSp("is_unlock", false)
                connectType = 1
                DeviceManager.connect(
                    mac,
                    deviceBean?.password,
                    deviceBean?.typeKey?:""
                )
            }
            // Runs in both branches, so the cloud values for the rest reminder and the low-battery
            // alarm are loaded even when the device is offline.
            deviceViewModel.getSynchronousData(imei ?: "")
        }
    }

    /**
     * 事件监听
     */
    override fun initListener() {
        // 骑行轨迹
        findViewById<ImageView>(R.id.riding_track_switch).setOnClickListener {
            setSwitch(0)
        }
        findViewById<LinearLayout>(R.id.modify_vehicle_name_layout).apply {
            setOnClickListener {
                val modifyDialog = ModifyDialog(this@DeviceSettingActivity)
                modifyDialog.setOnConfirmListener(object : ModifyDialog.OnConfirmListener {
                    override fun onConfirm(content: String) {
                        // The new name is shown at once, before the server replies.
                        // ModifyDeviceInfoObserver reports the outcome.
                        this@DeviceSettingActivity.findViewById<TextView>(R.id.vehicle_name_tv).text = content
                        val mac = deviceBean?.mac ?: ""
                        // Only the mac and the new name are filled in, and every other field is
                        // sent as an empty string.
                        deviceViewModel.modifyDeviceInfo(
                            mac,
                            content,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            ""
                        )
                    }

                    override fun onClose() {

                    }

                })
                modifyDialog.setContentTv(deviceBean?.name ?: "")
                modifyDialog.show()
            }
        }
        // km/h
        findViewById<ImageView>(R.id.kmh_check_img).apply {
            setOnClickListener {
                // The unit buttons pass true as the third argument of isOperable, while the
                // switches pass false. Tapping the unit that is already selected still writes it
                // to the meter and syncs it again.
                if (!DeviceManager.isOperable(
                        this@DeviceSettingActivity,
                        deviceBean?.mac, true
                    )
                ) {
                    return@setOnClickListener
                }
                isKmh = true
                switchUnit()
            }
        }
        // mph
        findViewById<ImageView>(R.id.mph_check_img).setOnClickListener {
            if (!DeviceManager.isOperable(this@DeviceSettingActivity, deviceBean?.mac, true)) {
                return@setOnClickListener
            }
            isKmh = false
            switchUnit()
        }
        // 休息提醒
        findViewById<LinearLayout>(R.id.rest_reminder_layout).setOnClickListener {
            showSelectTimeDialog(getString(R.string.rest_reminders))
        }
        // 防盗模式
        findViewById<ImageView>(R.id.anti_theft_mode_switch).apply {
            setOnClickListener {
                setSwitch(1)
            }
        }
        //是否开机即禁用
        findViewById<ImageView>(R.id.shutdown_switch).apply {
            setOnClickListener {
                setSwitch(2)
            }
        }
        //系统消息
        findViewById<LinearLayout>(R.id.system_message_layout).apply {
            setOnClickListener {
                // Each navigation handler clears connectType first, for the reason given on the
                // field.
                connectType = 0
                SystemInfoActivity.start(this@DeviceSettingActivity, deviceBean)
            }
        }
        //驱动系统信息
        findViewById<LinearLayout>(R.id.drive_system_information_layout).apply {
            setOnClickListener {
                connectType = 0
                SystemInfoActivity.start(this@DeviceSettingActivity, deviceBean)
            }
        }
        //车辆自检
        findViewById<LinearLayout>(R.id.vehicle_self_inspection_layout).apply {
            setOnClickListener {
                connectType = 0
                VehicleSelfInspectionActivity.start(this@DeviceSettingActivity, deviceBean)
            }
        }
        //版本信息
        findViewById<LinearLayout>(R.id.version_information_layout).apply {
            setOnClickListener {
                connectType = 0
                VersionInfoActivity.start(this@DeviceSettingActivity, deviceBean)
            }
        }
        //固件升级
        findViewById<LinearLayout>(R.id.firmware_update_layout).apply {
            setOnClickListener {
                connectType = 0
                VersionInfoActivity.start(this@DeviceSettingActivity, deviceBean)
            }
        }
        // 移动告警
        findViewById<ImageView>(R.id.mobile_alarm_switch).apply {
            setOnClickListener {
                setSwitch(4)
            }
        }
        // 是否倒地告警
        findViewById<ImageView>(R.id.fall_to_the_ground_alarm_switch).apply {
            setOnClickListener {
                setSwitch(5)
            }
        }
        // 车锁被拆告警
        findViewById<ImageView>(R.id.remove_alarm_switch).apply {
            setOnClickListener {
                setSwitch(6)
            }
        }
        // 低电量报警
        findViewById<ImageView>(R.id.low_battery_alarm_switch).apply {
            setOnClickListener {
                // Unlike setSwitch, this handler skips the isOperable check. Whenever a session
                // exists it flips the flag and syncs the cloud, but it writes to the meter only
                // while connected. For example, with the flag false it writes 1 to code 0x3D, the
                // flag becomes true and the cloud receives warnLowerPower "1".
                val isConnect = DeviceManager.isConnect(deviceBean?.mac)
                val session = DeviceManager.getSession(deviceBean?.mac)
                if (session != null) {
                    if (isConnect) {
                        scooterViewModel.writeDataToMeter(
                            session,
                            0x10,
                            0x3D,
                            BufferBuilder2().putU8(if (!isLowBatteryAlarm) 1 else 0).buffer()
                        )
                    }
                    isLowBatteryAlarm = !isLowBatteryAlarm
                    findViewById<ImageView>(R.id.low_battery_alarm_switch).setImageResource(if (isLowBatteryAlarm) R.drawable.switch_on else R.drawable.switch_off)
                    val map = HashMap<String, String>()
                    map["imei"] = deviceBean?.imei ?: ""
                    map["warnLowerPower"] = if (isLowBatteryAlarm) "1" else "0"
                    synchronousData(map)
                }
            }
        }
        // 高级设置
        findViewById<LinearLayout>(R.id.advanced_settings_layout).apply {
            setOnClickListener {
                // The agreement dialog must be accepted before AdvancedSettingsActivity opens. The
                // `!!` throws if the activity was started with a null bean.
                if (!DeviceManager.isOperable(this@DeviceSettingActivity, deviceBean?.mac, false)) {
                    return@setOnClickListener
                }
                val dialog = AgreementDialog(this@DeviceSettingActivity)
                dialog.setOnAgreeListener(object : AgreementDialog.OnAgreeListener {
                    override fun onAgree() {
                        connectType = 0
                        AdvancedSettingsActivity.start(this@DeviceSettingActivity, deviceBean!!)
                    }

                    override fun onDisagree() {
                    }
                })
                dialog.setBtn1Txt(getString(R.string.cancel))
                dialog.setBtn2Txt(getString(R.string.i_am_a_professional))
                dialog.setContentTxt(getString(R.string.advanced_set_prompt))
                dialog.setTitleVisible(false)
                dialog.show()
            }
        }
        // 车辆信息
        findViewById<LinearLayout>(R.id.vehicle_info_layout).apply {
            setOnClickListener {
                connectType = 0
                VehicleInfoActivity.start(this@DeviceSettingActivity, deviceBean!!)
            }
        }
    }

    /**
     * Maps each type to a meter code under group 0x10: 0→0x57 riding track, 1→0x59 anti-theft,
     * 2→0x54 transport mode, 4→0x3A move alarm, 5→0x3B fall alarm, 6→0x3C lock-removed alarm and
     * 7→0x3D low battery. Any other type does nothing. The byte is the negation of the current
     * flag, which is the new state, so the write must come before the flip. For example, with
     * isAntiTheftMode false the code writes 1 to 0x59, then the flag becomes true and the image
     * shows switch_on.
     */
    private fun setSwitch(type: Int) {
        if (!DeviceManager.isOperable(this, deviceBean?.mac, false)) {
            return
        }
        val session = DeviceManager.getSession(deviceBean?.mac)
        if (session != null) {
            when (type) {
                0 -> {
                    scooterViewModel.writeDataToMeter(
                        session,
                        0x10,
                        0x57,
                        BufferBuilder2().putU8(if (!isRidingTrack) 1 else 0).buffer()
                    )
                    // Also uses the pre-flip flag, so it sends the new state: with isRidingTrack
                    // false it passes 1.
                    trackSwitch(if (isRidingTrack) 0 else 1)
                    isRidingTrack = !isRidingTrack
                    findViewById<ImageView>(R.id.riding_track_switch).setImageResource(if (isRidingTrack) R.drawable.switch_on else R.drawable.switch_off)
                }
                1 -> {
                    scooterViewModel.writeDataToMeter(
                        session,
                        0x10,
                        0x59,
                        BufferBuilder2().putU8(if (!isAntiTheftMode) 1 else 0).buffer()
                    )
                    isAntiTheftMode = !isAntiTheftMode
                    findViewById<ImageView>(R.id.anti_theft_mode_switch).setImageResource(if (isAntiTheftMode) R.drawable.switch_on else R.drawable.switch_off)
                }
                2 -> {
                    scooterViewModel.writeDataToMeter(
                        session,
                        0x10,
                        0x54,
                        BufferBuilder2().putU8(if (!isModeOfTransport) 1 else 0).buffer()
                    )
                    isModeOfTransport = !isModeOfTransport
                    findViewById<ImageView>(R.id.shutdown_switch).setImageResource(if (isModeOfTransport) R.drawable.switch_on else R.drawable.switch_off)
                }
                4 -> {
                    scooterViewModel.writeDataToMeter(
                        session,
                        0x10,
                        0x3A,
                        BufferBuilder2().putU8(if (!isMoveAlarm) 1 else 0).buffer()
                    )
                    isMoveAlarm = !isMoveAlarm
                    findViewById<ImageView>(R.id.mobile_alarm_switch).setImageResource(if (isMoveAlarm) R.drawable.switch_on else R.drawable.switch_off)
                }
                5 -> {
                    scooterViewModel.writeDataToMeter(
                        session,
                        0x10,
                        0x3B,
                        BufferBuilder2().putU8(if (!isGroundAlarm) 1 else 0).buffer()
                    )
                    isGroundAlarm = !isGroundAlarm
                    findViewById<ImageView>(R.id.fall_to_the_ground_alarm_switch).setImageResource(if (isGroundAlarm) R.drawable.switch_on else R.drawable.switch_off)
                }
                6 -> {
                    scooterViewModel.writeDataToMeter(
                        session,
                        0x10,
                        0x3C,
                        BufferBuilder2().putU8(if (!isRemoveAlarm) 1 else 0).buffer()
                    )
                    isRemoveAlarm = !isRemoveAlarm
                    findViewById<ImageView>(R.id.remove_alarm_switch).setImageResource(if (isRemoveAlarm) R.drawable.switch_on else R.drawable.switch_off)
                }
                7 -> {
                    scooterViewModel.writeDataToMeter(
                        session,
                        0x10,
                        0x3D,
                        BufferBuilder2().putU8(if (!isLowBatteryAlarm) 1 else 0).buffer()
                    )
                    isLowBatteryAlarm = !isLowBatteryAlarm
                    findViewById<ImageView>(R.id.low_battery_alarm_switch).setImageResource(if (isLowBatteryAlarm) R.drawable.switch_on else R.drawable.switch_off)
                }
            }
        }
    }

    // 切换单位
    private fun switchUnit() {
        // Without a session nothing happens, not even the display change, although isKmh has
        // already been set by the caller.
        val session = DeviceManager.getSession(deviceBean?.mac)
        if (session != null) {
            // The display and the cloud sync are updated before the meter write, whose result
            // reaches WriteDataObserver later.
            updateUnitDisplay()
            scooterViewModel.writeDataToMeter(
                session,
                0xA5,
                0xB8,
                BufferBuilder2().putU16(if (!isKmh) 1 else 0).buffer()
            )
            // Broadcasts CommonEvent type 2 with no payload after the unit write.
            BusUtils.post(CommonEvent(2, null))
        }
    }

    // 更新单位显示并同步数据
    private fun updateUnitDisplay() {
        // The firmware observer also calls this for type 5, so loading the unit from the device
        // pushes it to the cloud again as well.
        switchShowUnit()
        val map = HashMap<String, String>()
        map["imei"] = deviceBean?.imei ?: ""
        map["unitSwitch"] = if (isKmh) "0" else "1"
        synchronousData(map)
    }

    // 切换单位显示
    private fun switchShowUnit() {
        if (isKmh) {
            findViewById<ImageView>(R.id.kmh_check_img)?.setImageResource(R.drawable.check)
            findViewById<ImageView>(R.id.mph_check_img)?.setImageResource(R.drawable.uncheck)
        } else {
            findViewById<ImageView>(R.id.kmh_check_img)?.setImageResource(R.drawable.uncheck)
            findViewById<ImageView>(R.id.mph_check_img)?.setImageResource(R.drawable.check)
        }
    }

    // 选择休息提醒时间
    private fun showSelectTimeDialog(title: String) {
        val time: String =
            SpUtils.getStringNotSp(String.format("%s_rest_reminder", deviceBean?.mac ?: ""))
                ?: ""
        // An empty stored value opens the dialog at 0. A non-numeric value would throw at toInt
        // below.
        val timeNum = if (TextUtils.isEmpty(time)) {
            "0"
        } else {
            time
        }
        val remindersTimeDialog = RemindersTimeDialog(this)
        remindersTimeDialog.setTitle(title)
        remindersTimeDialog.setTime(timeNum.toInt())
        remindersTimeDialog.setDesStr(getString(R.string.minute_des))
        remindersTimeDialog.setOnConfirmListener(object : RemindersTimeDialog.OnConfirmListener {
            override fun onConfirm(time: Int) {
                // Stores the value first so that setBreakReminders, which reads it back, shows the
                // new minutes. The value is then synced as "sysRestRemind", and CommonEvent type
                // 44 is posted.
                SpUtils.putNotSp(
                    String.format("%s_rest_reminder", deviceBean?.mac ?: ""),
                    time.toString()
                )
                setBreakReminders()
                val imei = deviceBean?.imei ?: ""
                val map = HashMap<String, String>()
                map["imei"] = imei
                map["sysRestRemind"] = time.toString()
                synchronousData(map)
                BusUtils.post(CommonEvent(44, null))
            }

            override fun onClose() {
            }

        })
        remindersTimeDialog.show()
    }

    /**
     * 云端信息同步
     */
    private fun synchronousData(map: HashMap<String, String>) {
        deviceViewModel.synchronousData(map)
    }

    /**
     * 骑行轨迹开关
     * 参数
     * @status 0 关闭 1启动
     */
    private fun trackSwitch(status: Int) {
        // Sends the device id with status "0" or "1", and only while the device is connected.
        if (DeviceManager.isConnect(deviceBean?.mac)) {
            deviceViewModel.trackSwitch(deviceBean?.id ?: "", status.toString())
        }
    }

    override fun initSubscribe() {
        // Each result item is selected by its type. Type 1 carries the IoT function flags, where 1
        // means on. Type 5 carries the meter unit, where 0 means km/h.
        scooterViewModel.getScooterFirmwareResult.observe(this, Observer { result ->
            result?.let {
                RequestDialog.dismiss(this)
                result.error?.apply {
                    Kit.showErrorToast(this)
                }
                result.success?.let { info ->
                    info.forEach {
                        val type = it.type
                        when (type) {
                            1 -> {
                                isRidingTrack = it.bfIotFunctionInfo?.ride_route == 1
                                // This re-sends the loaded riding-track state to the server
                                // whenever the device is connected.
                                trackSwitch(if (isRidingTrack) 1 else 0)
                                findViewById<ImageView>(R.id.riding_track_switch).setImageResource(if (isRidingTrack) R.drawable.switch_on else R.drawable.switch_off)
                                isAntiTheftMode = it.bfIotFunctionInfo?.theft_mode == 1
                                findViewById<ImageView>(R.id.anti_theft_mode_switch).setImageResource(if (isAntiTheftMode) R.drawable.switch_on else R.drawable.switch_off)
                                isModeOfTransport = it.bfIotFunctionInfo?.transportModel == 1
                                findViewById<ImageView>(R.id.shutdown_switch).setImageResource(if (isModeOfTransport) R.drawable.switch_on else R.drawable.switch_off)
                                isMoveAlarm = it.bfIotFunctionInfo?.moveAlarm == 1
                                findViewById<ImageView>(R.id.mobile_alarm_switch).setImageResource(if (isMoveAlarm) R.drawable.switch_on else R.drawable.switch_off)
                                isGroundAlarm = it.bfIotFunctionInfo?.fallAlarm == 1
                                findViewById<ImageView>(R.id.fall_to_the_ground_alarm_switch).setImageResource(if (isGroundAlarm) R.drawable.switch_on else R.drawable.switch_off)
                                isRemoveAlarm = it.bfIotFunctionInfo?.removeAlarm == 1
                                findViewById<ImageView>(R.id.remove_alarm_switch).setImageResource(if (isRemoveAlarm) R.drawable.switch_on else R.drawable.switch_off)
                                isLowBatteryAlarm = it.bfIotFunctionInfo?.lowPowerAlarm == 1
                                findViewById<ImageView>(R.id.low_battery_alarm_switch).setImageResource(if (isLowBatteryAlarm) R.drawable.switch_on else R.drawable.switch_off)
                            }
                            5 -> {
                                isKmh = it.bfMeterInfo?.unitSwitch == 0
                                updateUnitDisplay()
                            }
                        }
                    }
                }
            }
        })
        scooterViewModel.writeDataResult.observe(this, WriteDataObserver)
        deviceViewModel.modifyDeviceInfoResult.observe(this, ModifyDeviceInfoObserver)
        deviceViewModel.trackSwitchResult.observe(this, TrackSwitchObserver)
        // The cloud reminder value overwrites the locally stored minutes. Both this observer and
        // the firmware result set isLowBatteryAlarm, so whichever arrives last decides the switch.
        deviceViewModel.getSynchronousDataResult.observe(this, Observer { result ->
            result?.let {
                result.error?.apply {
                    Kit.showErrorToast(this)
                }
                result.success?.let {
                    if (!TextUtils.isEmpty(it.sysRestRemind)) {
                        SpUtils.putNotSp(
                            String.format(
                                "%s_rest_reminder",
                                deviceBean?.mac ?: ""
                            ), it.sysRestRemind.toString()
                        )
                        setBreakReminders()
                    }
                    if (!TextUtils.isEmpty(it.warnLowerPower)) {
                        // Any value other than "1", such as "0", turns the switch off.
                        isLowBatteryAlarm = it.warnLowerPower == "1"
                        findViewById<ImageView>(R.id.low_battery_alarm_switch).setImageResource(if (isLowBatteryAlarm) R.drawable.switch_on else R.drawable.switch_off)
                    }
                }
            }
        })
        deviceViewModel.synchronousDataResult.observe(this, SynchronousDataResultObserver)
    }

    /**
     * 设备动作监听
     *
     * @param event
     */
    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        // Every status reacts only while connectType is above 0. 2 shows the connecting dialog, 3
        // shows a success toast without dismissing the dialog, and 1, 4 and 7 dismiss the dialog
        // and show an error. Status 6 dismisses the dialog and, only when connectType is exactly
        // 1, reloads the data through initData.
        val type = event.status
        when (type) {
            2 -> {
                if (connectType > 0) {
                    BLEConnectDialog.show(this, getString(R.string.connecting))
                }
            }
            3 -> {
                if (connectType > 0) {
                    Kit.showSuccessToast(R.string.connected)
                }
            }
            1 -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
                }
            }
            4 -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_support)
                }
            }
            6 -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                }
                if (connectType == 1) {
                    initData()
                }
            }
            7 -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_found)
                }
            }
        }
    }

    @Subscribe
    fun refreshData(event: CommonEvent) {
        when (event.type) {
            43 -> {
                event.`object`.apply {
                    if (this == null) return
                    isKmh = this as Boolean
                    switchShowUnit()
                }
            }
        }
    }
}
