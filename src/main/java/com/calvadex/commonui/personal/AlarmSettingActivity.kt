/*
 * Shows and edits a scooter's alarm settings, taking state from two sources: register reads over
 * an open BLE session (sensitivity, arm state and three alarm bytes) and a server record fetched
 * by IMEI. initData starts both fetches, and the observers in initSubscribe copy the replies into
 * the boolean flags and switch icons. Each click goes through setSwitch, which flips a flag,
 * writes it to the meter or the server, and then pushes all six server-side alarm flags through
 * synchronousData. The flags are the shared state: the icons mirror them and every sync reads
 * them. openMainSwitch and closeMainSwitch keep the main switch in step with the individual alarms
 * by calling back into setSwitch.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.SensitivityDialog
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.SpUtils
import com.soltavex.support.ble.utils.BufferBuilder2
import com.soltavex.support.ble.utils.BufferConverter2
import java.io.Serializable
import java.util.HashMap

class AlarmSettingActivity : BaseActivity() {

    /**
     * Set in init from the "deviceBean" extra that start puts in; its mac, imei, password and
     * typeKey feed every read, write and connect below, and with it null initData does nothing.
     */
    private var deviceBean: DeviceBean? = null

    /**
     * Level shown to the user, one higher than the byte stored in register 51: a stored 2 is shown
     * as level 3, and choosing level 5 in the dialog writes 4.
     */
    private var currentSensitivity: Int = 0

    /** 防盗模式 */
    private var isAntiTheftMode = false

    /** 移动报警 */
    private var isMoveAlarm = false

    /** 倾倒报警*/
    private var isGroundAlarm = false

    /** 拆卸报警 */
    private var isRemoveAlarm = false

    /** 低电量报警 */
    private var isLowBatteryAlarm = false

    /** 总报警开关 */
    private var isMainAlarmSwitch = false

    /** 电子围栏报警 */
    private var isFenceAlarm = false

    /**
     * Built on first use; its readDataResult feeds the register observer, and its writeDataToMeter
     * sends every BLE write in this screen.
     */
    private val scooterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(ScooterViewModel::class.java)
    }

    /**
     * Carries the server side: getSynchronousData loads the stored flags, synchronousData saves
     * them, and networkAntiTheftSwitch sends the codes used when no BLE link is available.
     */
    private val deviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java)
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_alarm_setting
    }

    /**
     * Must run before initData, which takes the mac, imei, password and typeKey from this bean.
     */
    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    /**
     * The refresh spinner is turned on here and only turned off by the getSynchronousDataResult
     * observer, so it keeps spinning until the server reply comes, whatever the BLE reads return.
     */
    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.alarm_settings)
        findViewById<SwipeRefreshLayout>(R.id.alarm_setting_swipe).run {
            isRefreshing = true
        }
    }

    /**
     * Also the pull-to-refresh handler. With a link it queues three reads at address 0x10 as
     * register/length: 51/1, 58/4 and 89/1, whose replies arrive in readDataResult keyed by cmd.
     * Without a link it only starts a connection, so the registers are read on a later refresh;
     * the server fetch runs in both cases.
     */
    override fun initData() {
        deviceBean?.run {
            if (DeviceManager.isConnect(mac ?: "")) {
                // Because run is inline, this return leaves initData itself, so a missing session
                // also skips the server fetch at the end and the spinner stays on.
                val session = DeviceManager.getSession(mac) ?: return
                scooterViewModel.readDataFromMeter(session, 0x10, 51, 1)//灵敏度
                scooterViewModel.readDataFromMeter(session, 0x10, 58, 4)//报警状态
                scooterViewModel.readDataFromMeter(session, 0x10, 89, 1)//设防撤防状态
            } else {
                SpUtils.putSp("is_unlock", false)
                DeviceManager.connect(mac, password, typeKey ?: "")
            }
            deviceViewModel.getSynchronousData(imei ?: "")
        }
    }

    override fun initListener() {
        findViewById<SwipeRefreshLayout>(R.id.alarm_setting_swipe).run {

            // Pulling down repeats the whole of initData, including a new connection attempt when
            // no link exists.
            setOnRefreshListener {
                initData()
            }
        }
        findViewById<ImageView>(R.id.anti_theft_mode_switch).setOnClickListener {//防盗模式
            setSwitch(1)
        }
        findViewById<ImageView>(R.id.mobile_alarm_switch).setOnClickListener {//移动警报
            setSwitch(4)
        }
        findViewById<ImageView>(R.id.fall_to_the_ground_alarm_switch).setOnClickListener {//倾倒报警
            setSwitch(5)
        }
        findViewById<ImageView>(R.id.remove_alarm_switch).setOnClickListener {//拆卸报警
            setSwitch(6)
        }
        findViewById<ImageView>(R.id.low_battery_alarm_switch).setOnClickListener {//低电量报警
            setSwitch(7)
        }
        findViewById<ImageView>(R.id.main_alarm_switch).setOnClickListener {//总开关
            setSwitch(8)
        }
        findViewById<ImageView>(R.id.fence_trigger_alarm_switch).setOnClickListener {//电子围栏
            setSwitch(9)
        }
        findViewById<LinearLayout>(R.id.sensitivity_setting_layout).setOnClickListener {//灵敏度设置
            // The dialog opens only when DeviceManager.isOperable returns true for the bean's mac.
            if (DeviceManager.isOperable(this,deviceBean?.mac,true)) {
                showSensitivityDialog()
            }
        }
    }

    //显示灵敏度设置对话框
    private fun showSensitivityDialog() {
        val dialog = SensitivityDialog(this).also {
            it.setTitle(getString(R.string.sensitivity_setting))
            // Receives 5 and the current 1-based level; onConfirm treats the value it gets back on
            // that same scale and subtracts 1 before writing.
            it.setSensitivity(5, currentSensitivity)
        }
        dialog.setOnConfirmListener(object : SensitivityDialog.OnConfirmListener {
            override fun onConfirm(mSensitivity: Int) {
                // Without a session the choice is dropped: currentSensitivity and the label stay
                // unchanged and nothing is written.
                val session = DeviceManager.getSession(deviceBean?.mac) ?: return
                currentSensitivity = mSensitivity
                findViewById<TextView>(R.id.sensitivity_tv)?.run {
                    text = String.format(getString(R.string.level_des), currentSensitivity.toString())
                }
                // The label and currentSensitivity change before the write is sent and without
                // waiting for a reply; a later read of register 51 overwrites them.
                scooterViewModel.writeDataToMeter(//灵敏度设置
                    session,
                    0x10,
                    51,
                    BufferBuilder2().putU8(mSensitivity - 1).buffer()
                )
            }

            override fun onClose() {
            }
        })
        dialog.show()
    }

    /**
     * Three observers: register replies, the server record (which also ends the refresh), and the
     * result of saving the flags.
     */
    override fun initSubscribe() {
        scooterViewModel.readDataResult.observe(this) { result ->
            result ?: return@observe
            // An error code shows a toast, but a success part in the same result is still handled
            // below.
            result.error?.toInt()?.run {
                Kit.showErrorToast(this)
            }
            result.success?.run {
                when (cmd) {
                    //防盗模式
                    89 -> {
                        // Only a stored 1 counts as armed; any other byte shows the switch off.
                        isAntiTheftMode = BufferConverter2(data).u8 == 1
                        findViewById<ImageView>(R.id.anti_theft_mode_switch).run {
                            setImageResource(if (isAntiTheftMode) R.drawable.switch_on else R.drawable.switch_off)
                        }
                    }
                    //报警灵敏度(0-4)
                    51 -> {
                        // Converts the stored 0-4 to the 1-5 level shown, so byte 0 becomes level
                        // 1.
                        currentSensitivity = BufferConverter2(data).u8 + 1
                        findViewById<TextView>(R.id.sensitivity_tv)?.run {
                            text = String.format(getString(R.string.level_des), currentSensitivity.toString())
                        }
                    }
                    //报警功能开关
                    58 -> {
                        // The 4-byte reply is read with three successive u8 reads, assigned to
                        // movement, fall and removal in that order. This matches registers 58, 59
                        // and 60, which setSwitch writes one byte at a time.
                        val bc = BufferConverter2(data)
                        isMoveAlarm = bc.u8 == 1
                        findViewById<ImageView>(R.id.mobile_alarm_switch).setImageResource(
                            if (isMoveAlarm) R.drawable.switch_on else R.drawable.switch_off
                        )
                        isGroundAlarm = bc.u8 == 1
                        findViewById<ImageView>(R.id.fall_to_the_ground_alarm_switch).setImageResource(
                            if (isGroundAlarm) R.drawable.switch_on else R.drawable.switch_off
                        )
                        isRemoveAlarm = bc.u8 == 1
                        findViewById<ImageView>(R.id.remove_alarm_switch).setImageResource(
                            if (isRemoveAlarm) R.drawable.switch_on else R.drawable.switch_off
                        )
                    }
                }
            }
        }
        // Movement, fall and removal are also set by the register 58 reply, so whichever reply
        // arrives last decides those icons. A field changes only when its server string is
        // non-empty, and only "1" turns it on; a null or empty field leaves the current flag as it
        // is.
        deviceViewModel.getSynchronousDataResult.observe(this) { result ->
            result?.let {
                // The spinner stops on any reply here, whether it carries an error or data.
                findViewById<SwipeRefreshLayout>(R.id.alarm_setting_swipe).isRefreshing = false
                it.error?.toInt()?.run {
                    Kit.showErrorToast(this)
                }
                it.success?.also { data ->
                    if (!TextUtils.isEmpty(data.warnArea)) {
                        isFenceAlarm = data.warnArea == "1"
                        findViewById<ImageView>(R.id.fence_trigger_alarm_switch).run {
                            setImageResource(if (isFenceAlarm) R.drawable.switch_on else R.drawable.switch_off)
                        }
                    }
                    if (!TextUtils.isEmpty(data.warnAllSwitch)) {
                        isMainAlarmSwitch = data.warnAllSwitch == "1"
                        findViewById<ImageView>(R.id.main_alarm_switch).run {
                            setImageResource(if (isMainAlarmSwitch) R.drawable.switch_on else R.drawable.switch_off)
                        }
                    }
                    if (!TextUtils.isEmpty(data.warnMove)) {
                        isMoveAlarm = data.warnMove == "1"
                        findViewById<ImageView>(R.id.mobile_alarm_switch).run {
                            setImageResource(if (isMoveAlarm) R.drawable.switch_on else R.drawable.switch_off)
                        }
                    }
                    if (!TextUtils.isEmpty(data.warnFallDown)) {
                        isGroundAlarm = data.warnFallDown == "1"
                        findViewById<ImageView>(R.id.fall_to_the_ground_alarm_switch).run {
                            setImageResource(if (isGroundAlarm) R.drawable.switch_on else R.drawable.switch_off)
                        }
                    }
                    if (!TextUtils.isEmpty(data.warnTearDown)) {
                        isRemoveAlarm = data.warnTearDown == "1"
                        findViewById<ImageView>(R.id.remove_alarm_switch).run {
                            setImageResource(if (isRemoveAlarm) R.drawable.switch_on else R.drawable.switch_off)
                        }
                    }
                    if (!TextUtils.isEmpty(data.warnLowerPower)) {
                        isLowBatteryAlarm = data.warnLowerPower == "1"
                        findViewById<ImageView>(R.id.low_battery_alarm_switch).run {
                            setImageResource(if (isLowBatteryAlarm) R.drawable.switch_on else R.drawable.switch_off)
                        }
                    }
                }
            }
        }
        // Reply to synchronousData; nothing is updated from it, and only an error code is shown as
        // a toast.
        deviceViewModel.synchronousDataResult.observe(this) {
            it ?: return@observe
            it.error?.toInt()?.also { code -> Kit.showErrorToast(code) }

        }
    }

    /**
     * 类型开关
     * */
    private fun setSwitch(type: Int) {
        // Flips one alarm flag by type code and keeps the others in step. For 4, 5 and 6, the
        // value sent is the negation of the old flag, and the flag flips afterwards; for 7, 8 and
        // 9 nothing goes to the meter. Every branch except 1 ends in synchronousData, so the
        // server gets all six flags, not only the changed one.
        val isConnect = DeviceManager.isConnect(deviceBean?.mac)//是否连接
        // Connected means this session exists; without a link 4, 5 and 6 fall back to the server.
        val session = DeviceManager.getSession(deviceBean?.mac)
        when (type) {
            //防盗模式
            1 -> {
                // Arm state has no server fallback: without a link the click is ignored, and no
                // sync or main-switch update follows.
                if (!isConnect || session == null) return
                // Register 89 gets 1 to arm and 0 to disarm, computed from the flag before it
                // flips on the next lines.
                scooterViewModel.writeDataToMeter(
                    session,
                    0x10,
                    89,
                    BufferBuilder2().putU8(if (!isAntiTheftMode) 1 else 0).buffer()
                )
                isAntiTheftMode = !isAntiTheftMode
                findViewById<ImageView>(R.id.anti_theft_mode_switch).run {
                    setImageResource(if (isAntiTheftMode) R.drawable.switch_on else R.drawable.switch_off)
                }
            }

            //移动警报
            4 -> {
                if (isConnect && session != null) {
                    scooterViewModel.writeDataToMeter(
                        session,
                        0x10,
                        58,
                        BufferBuilder2().putU8(if (!isMoveAlarm) 1 else 0).buffer()
                    )
                } else {
                    // The code is chosen from the flag before it flips: "21" when movement was on
                    // before the click, "20" when it was off. Fall and removal follow the same
                    // pattern with 23/22 and 25/24.
                    networkSettingsAlarm(deviceBean?.imei ?: "", if (isMoveAlarm) "21" else "20")
                }
                // The flag and icon change right away on either path, without waiting for any
                // reply.
                isMoveAlarm = !isMoveAlarm
                findViewById<ImageView>(R.id.mobile_alarm_switch).run {
                    setImageResource(if (isMoveAlarm) R.drawable.switch_on else R.drawable.switch_off)
                }
                // Turning an alarm on while main is off runs setSwitch(8) first. For example,
                // enabling movement with main off sets main on, closeMainSwitch does nothing, and
                // the flags are synced; the sync on the next line then sends them again.
                openMainSwitch(isMoveAlarm)
                synchronousData(deviceBean?.imei ?: "")//同步到后台
            }

            //倾倒报警
            5 -> {
                if (isConnect && session != null) {
                    scooterViewModel.writeDataToMeter(
                        session,
                        0x10,
                        59,
                        BufferBuilder2().putU8(if (!isGroundAlarm) 1 else 0).buffer()
                    )
                } else {
                    networkSettingsAlarm(deviceBean?.imei ?: "", if (isGroundAlarm) "23" else "22")
                }
                isGroundAlarm = !isGroundAlarm
                findViewById<ImageView>(R.id.fall_to_the_ground_alarm_switch).run {
                    setImageResource(if (isGroundAlarm) R.drawable.switch_on else R.drawable.switch_off)
                }
                openMainSwitch(isGroundAlarm)
                synchronousData(deviceBean?.imei ?: "")//同步到后台
            }

            //拆解报警
            6 -> {
                if (isConnect && session != null) {
                    scooterViewModel.writeDataToMeter(
                        session,
                        0x10,
                        60,
                        BufferBuilder2().putU8(if (!isRemoveAlarm) 1 else 0).buffer()
                    )
                } else {
                    networkSettingsAlarm(deviceBean?.imei ?: "", if (isRemoveAlarm) "25" else "24")
                }
                isRemoveAlarm = !isRemoveAlarm
                // The removal hint appears only when the alarm is being turned on, checked after
                // the flip.
                if (isRemoveAlarm) {
                    Kit.showErrorToast(R.string.remove_alarm_hint)
                }
                findViewById<ImageView>(R.id.remove_alarm_switch).run {
                    setImageResource(if (isRemoveAlarm) R.drawable.switch_on else R.drawable.switch_off)
                }
                openMainSwitch(isRemoveAlarm)
                synchronousData(deviceBean?.imei ?: "")//同步到后台
            }
            //低电量警报
            7 -> {
                // Low battery has no register or network code; it exists only as the flag that
                // synchronousData sends.
                isLowBatteryAlarm = !isLowBatteryAlarm
                findViewById<ImageView>(R.id.low_battery_alarm_switch).run {
                    setImageResource(if (isLowBatteryAlarm) R.drawable.switch_on else R.drawable.switch_off)
                }
                openMainSwitch(isLowBatteryAlarm)
                synchronousData(deviceBean?.imei ?: "")//同步到后台
            }

            //总开关
            8 -> {
                isMainAlarmSwitch = !isMainAlarmSwitch
                findViewById<ImageView>(R.id.main_alarm_switch).run {
                    setImageResource(if (isMainAlarmSwitch) R.drawable.switch_on else R.drawable.switch_off)
                }
                // When this click turned main off, every alarm still on is switched off through
                // setSwitch, and each of those sends its own write or code and syncs again.
                // Turning main on leaves the alarms as they are.
                closeMainSwitch()
                synchronousData(deviceBean?.imei ?: "")//同步到后台
            }

            //电子围栏
            9 -> {
                isFenceAlarm = !isFenceAlarm
                findViewById<ImageView>(R.id.fence_trigger_alarm_switch).run {
                    setImageResource(if (isFenceAlarm) R.drawable.switch_on else R.drawable.switch_off)
                }
                // The fence flag is also kept locally under "<mac>_is_open_fence_alarm" as "1" or
                // "0"; like low battery, it has no BLE write.
                SpUtils.putNotSp(
                    String.format("%s_is_open_fence_alarm", deviceBean?.mac ?: ""),
                    if (isFenceAlarm) "1" else "0"
                )
                openMainSwitch(isFenceAlarm)
                synchronousData(deviceBean?.imei ?: "")//同步到后台
            }
        }

    }

    //总开关关闭时，同时关闭所有仍处于打开状态的报警开关
    private fun closeMainSwitch(){
        // Acts only when main is off. Each setSwitch call here turns an alarm off, so its
        // openMainSwitch(false) does nothing and control never loops back into type 8. Arm state
        // (type 1) is not touched.
        if (!isMainAlarmSwitch){
            if (isMoveAlarm){
                setSwitch(4)
            }
            if (isGroundAlarm){
                setSwitch(5)
            }
            if (isRemoveAlarm){
                setSwitch(6)
            }
            if (isLowBatteryAlarm){
                setSwitch(7)
            }
            if (isFenceAlarm){
                setSwitch(9)
            }
        }
    }

    /**
     * Receives the alarm's new value and switches main on only when an alarm was just enabled and
     * main is still off, so disabling an alarm never changes main.
     */
    private fun openMainSwitch(open: Boolean) {
        if (open && !isMainAlarmSwitch) {
            setSwitch(8)
        }
    }

    /**
     * 五种报警类型开关同步
     * */
    private fun synchronousData(imei: String) {
        // Builds the full record from the current flags, "1" for on and "0" for off. Every caller
        // runs it after flipping a flag, since calling it before the flip would send the old
        // value.
        val params = HashMap<String, String>()
        params["imei"] = imei
        params["warnAllSwitch"] = if (isMainAlarmSwitch) "1" else "0"//总开关（0-关 1-开）
        params["warnArea"] = if (isFenceAlarm) "1" else "0"//电子围栏报警（0-关 1-开）
        params["warnMove"] = if (isMoveAlarm) "1" else "0"//移动报警（0-关 1-开）
        params["warnFallDown"] = if (isGroundAlarm) "1" else "0"//倾倒报警（0-关 1-开）
        params["warnTearDown"] = if (isRemoveAlarm) "1" else "0"//拆卸报警（0-关 1-开）
        params["warnLowerPower"] = if (!isLowBatteryAlarm) "0" else "1"//低电报警（0-关 1-开）
        deviceViewModel.synchronousData(params)
    }

    /**
     * 网络连接下的防盗警报配置
     * */
    private fun networkSettingsAlarm(imei: String, type: String) {
        // Passes through one of the codes chosen in setSwitch, used only when no BLE session is
        // available.
        deviceViewModel.networkAntiTheftSwitch(imei, type)
    }


    companion object {
        private const val TAG = "AlarmSettingActivity"

        /**
         * Puts the bean as a Serializable extra under "deviceBean", the key init reads back; a
         * null bean opens the screen without a device, and initData then does nothing.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, AlarmSettingActivity::class.java)
            intent.putExtra("deviceBean", deviceBean as Serializable?)
            context.startActivity(intent)
        }

    }
}
