/*
 * Shows and edits a scooter's advanced settings for the DeviceBean passed in the launching intent.
 * If the device is not connected, it loads cached firmware info and starts a DeviceManager
 * connection; otherwise it asks the device for firmware info. The getScooterFirmwareResult
 * observer fills the labels, switch images and flags from the returned records, and saves the
 * shutdown times in SpUtils under keys built from the device mac. User taps send new values
 * through writeDataToMeter, and the write outcomes are shown by WriteResultObserver. connectType
 * decides whether DeviceEvent bus events show dialogs or toasts, and whether STATUS_READY reruns
 * initData.
 */
package com.calvadex.commonui.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.PasswordValidationDialog
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.login.RegisterActivity
import com.calvadex.commonui.login.viewmodel.LoginViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.dialog.SelectTypeWindow2
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.soltavex.support.ble.utils.BufferBuilder2
import org.greenrobot.eventbus.Subscribe
import java.io.Serializable

class AdvancedSettingsActivity : BaseActivity() {

    /**
     * Read in init from the "deviceBean" extra; initData returns at once when it is null. Its mac
     * keys the shutdown-time SpUtils entries and every DeviceManager lookup in this class.
     */
    internal var deviceBean: DeviceBean? = null

    /**
     * Last known shutdown value in minutes, where 255 is shown as never_shutdown. It is refreshed
     * from SpUtils when the picker opens and from meter records of type 5.
     */
    private var autoShutDownTime = 0
    /**
     * Upper bound of the picker's minute options. With no stored or reported value it stays 5, so
     * the picker offers never plus 1 to 5 minutes.
     */
    private var maxAutoShutDownTime = 5//预设值
    /**
     * These four flags mirror device state from the firmware observer. setSwitch sends the
     * opposite value, then flips the flag and the image without waiting for writeDataResult.
     */
    private var isAutoCharging = false
    private var isBleModeReporting = false
    private var isNetworkModeReporting = false
    private var isCruiseControl = false
    /**
     * Controller diameter after scaling by 0.1; it is only displayed.
     */
    private var wheelDiameter = 0.0
    /**
     * Set just before a login started from the password dialog, so the loginResult observer acts
     * only on that login.
     */
    private var isLoginValidation = false

    /**
     * All three view models come lazily from the same ViewModelFactory; initData gives
     * scooterViewModel the deviceBean and deviceViewModel before it requests any firmware info.
     */
    private val scooterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(ScooterViewModel::class.java)
    }

    private val loginViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(LoginViewModel::class.java)
    }

    private val deviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java)
    }

    ///0无操作,1连接
    private var connectType = 0

    /**
     * Picker labels, index-aligned with autoShutDownTimeIndexList, which holds the values written
     * to the device, so a picker position maps straight to a value.
     */
    private val autoShutDownTimeStrList = ArrayList<String>()

    private val autoShutDownTimeIndexList = ArrayList<Int>()

    /**
     * APN, user and password from the last IOT config record or APN dialog confirm;
     * ModifyApnClickListener prefills its dialog with them.
     */
    var apnStr = ""
    var apnUser = ""
    var apnPassword = ""

    override fun setLayoutViewId(): Int {
        return R.layout.activity_advanced_settings
    }

    override fun init() {
        // Reads the extra under the same key that start writes.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        scooterViewModel.appContext = this
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.advanced_settings)

        // Shows the cached shutdown time before any firmware result arrives.
        setAutoShutDownTime()
    }


    /**
     * Renders the label from the mac-keyed SpUtils string, not from the field. "255" shows
     * never_shutdown, other positive values fill minute_des (for example "3" gives the
     * three-minute text), and empty or non-positive values blank the label.
     */
    private fun setAutoShutDownTime() {
        val autoShutdownTime =
            SpUtils.getStringNotSp(String.format("%s_auto_shutdown_time", deviceBean?.mac ?: ""))
                ?: ""
        if (!TextUtils.isEmpty(autoShutdownTime)) {
            if (autoShutdownTime.toInt() > 0) {
                findViewById<TextView>(R.id.auto_shutdown_time_tv).text =
                    if (autoShutdownTime == "255") getString(R.string.never_shutdown) else String.format(
                        getString(R.string.minute_des), autoShutdownTime
                    )
            } else {
                findViewById<TextView>(R.id.auto_shutdown_time_tv)?.text = ""
            }
        } else {
            findViewById<TextView>(R.id.auto_shutdown_time_tv)?.text = ""
        }
    }

    /**
     * With a live session it reads firmware info from the device. Otherwise it shows cached info,
     * sets connectType to 1 and connects; the later STATUS_READY event calls initData again, which
     * then takes the connected branch.
     */
    override fun initData() {
        if (deviceBean == null) return
        scooterViewModel.deviceBean = deviceBean!!
        scooterViewModel.deviceViewModel = deviceViewModel

        if (DeviceManager.isConnect(deviceBean?.mac ?: "")) {
            // A device reported as connected can still yield no session, and then nothing is
            // requested.
            val session = DeviceManager.getSession(deviceBean?.mac)
            if (session != null) {
                scooterViewModel.getFirmwareInfo(session)
            }
        } else {

            scooterViewModel.getFirmwareInfoCach()

            SpUtils.putSp("is_unlock", false)
            // connectType 1 makes onDeviceEvent show connection progress and rerun initData once
            // the device is ready.
            connectType = 1
            DeviceManager.connect(
                deviceBean?.mac,
                deviceBean?.password, deviceBean?.typeKey ?: ""
            )
        }

    }

    /**
     * Every switch listener goes through setSwitch, which checks operability and a session before
     * writing. The shutdown row calls isOperable with true as its third argument before opening
     * the picker.
     */
    override fun initListener() {
        findViewById<ImageView>(R.id.automatic_charging_function_switch)!!.setOnClickListener {
            setSwitch(0)
        }

        // Both automatic charging switches send type 0, the same write.
        findViewById<ImageView>(R.id.IOT_automatic_charging_function_switch)!!.setOnClickListener {
            setSwitch(0)
        }
        findViewById<LinearLayout>(R.id.setting_auto_layout).setOnClickListener {
            if (DeviceManager.isOperable(this, deviceBean?.mac, true)) showSelectTimeDialog()
        }
        findViewById<LinearLayout>(R.id.setting_personalised_layout).setOnClickListener {
            // Resetting connectType before leaving keeps onDeviceEvent from showing dialogs or
            // toasts and from rerunning initData.
            connectType = 0
            RideSettingActivity.start(this, deviceBean)
        }
        findViewById<ImageView>(R.id.bluetooth_mode_can_data_reporting_switch)!!.setOnClickListener {
            setSwitch(1)
        }
        findViewById<ImageView>(R.id.network_mode_can_data_reporting_switch)!!.setOnClickListener {
            setSwitch(2)
        }
        findViewById<ImageView>(R.id.cruise_control_switch)!!.setOnClickListener {
            setSwitch(3)
        }

        // The APN row goes through ModifyApnClickListener, which reads the apn fields and calls
        // back into modifyAPN.
        findViewById<LinearLayout>(R.id.modify_apn_layout).setOnClickListener(
            ModifyApnClickListener(
                this
            )
        )
    }

    /**
     * An empty password opens RegisterActivity with mode 2, the saved account and phone code, and
     * 1 for accounts without "@" or 2 for accounts with one. A non-empty password logs in, and the
     * loginResult observer opens DeviceConnectionPasswordActivity on success.
     */
    private fun passwordValidation() {
        val passwordValidationDialog = PasswordValidationDialog(this)
        passwordValidationDialog.setOnConfirmListener(object :
            PasswordValidationDialog.OnConfirmListener {
            override fun onConfirm(content: String) {
                val account = SpUtils.getStringNotSp("account") ?: ""
                val code = SpUtils.getStringNotSp("phone_code") ?: ""

                if (TextUtils.isEmpty(content)) {
                    RegisterActivity.start(
                        this@AdvancedSettingsActivity,
                        2,
                        account,
                        code,
                        if (!account.contains("@")) 1 else 2
                    )
                } else {
                    // Must be set before login so that the observer handles this result.
                    isLoginValidation = true
                    loginViewModel.login(account, content, code)
                }
            }

            override fun onClose() {}
        })
        passwordValidationDialog.show()
    }

    /**
     * Copies the string's bytes into a fixed 32-byte array whose unused tail stays zero. For
     * example, "abc" fills bytes 0 to 2 and leaves 29 zero bytes. address selects which field is
     * written. It does nothing when there is no session or the content is empty.
     */
    internal fun modifyAPN(content: String, address: Int) {
        val session = DeviceManager.getSession(deviceBean?.mac)
        if (session == null || TextUtils.isEmpty(content)) {
            return
        }
        val buffer = content.toByteArray()
        val value = ByteArray(32)
        for (i in buffer.indices) {
            value[i] = buffer[i]
        }
        scooterViewModel.writeDataToMeter(session, 0xa1, address, value)
    }

    //设置自动关机
    @SuppressLint("SetTextI18n")
    private fun showSelectTimeDialog() {
        // The picker lists never (255) first, then 1 to maxAutoShutDownTime minutes, so a max of 5
        // gives 6 entries. The stored value's index is preselected; a value not in the list, such
        // as 0, falls back to position 0.
        val autoShutdownTime =
            SpUtils.getStringNotSp(String.format("%s_auto_shutdown_time", deviceBean?.mac ?: ""))
                ?: ""
        if (!TextUtils.isEmpty(autoShutdownTime)) autoShutDownTime = autoShutdownTime.toInt()
        val maxAutoShutdownTime = SpUtils.getStringNotSp(
            String.format(
                "%s_max_auto_shutdown_time",
                deviceBean?.mac ?: ""
            )
        ) ?: ""
        // A stored max replaces the preset 5 and stays in the field for later openings.
        if (!TextUtils.isEmpty(maxAutoShutdownTime)) maxAutoShutDownTime =
            maxAutoShutdownTime.toInt()

        // The lists are fields reused on every opening, so they are rebuilt from empty.
        autoShutDownTimeStrList.clear()
        autoShutDownTimeIndexList.clear()
        autoShutDownTimeStrList.add(getString(R.string.never_shutdown))
        autoShutDownTimeIndexList.add(255)
        for (i in 1..maxAutoShutDownTime) {
            autoShutDownTimeStrList.add(
                String.format(
                    getString(R.string.minute_des),
                    i.toString()
                )
            )
            autoShutDownTimeIndexList.add(i)
        }
        val selectPosition =
            if (autoShutDownTimeIndexList.contains(autoShutDownTime)) autoShutDownTimeIndexList.indexOf(
                autoShutDownTime
            ) else 0

        SelectTypeWindow2(
            this,
            findViewById<LinearLayout>(R.id.setting_auto_layout),
            autoShutDownTimeStrList,
            getString(R.string.set_automatic_shutdown_time),
            object : SelectTypeWindow2.SelectTypeWindowCall {
                @SuppressLint("SetTextI18n")
                override fun typeCall(text: String?, position: Int) {
                    // Without a session the choice is dropped, and neither SpUtils nor the label
                    // changes.
                    val session = DeviceManager.getSession(deviceBean?.mac)
                    if (session != null) {

                        autoShutDownTime = autoShutDownTimeIndexList[position]
                        // Saved before setAutoShutDownTime because that method reads SpUtils, not
                        // the field.
                        SpUtils.putNotSp(
                            String.format(
                                "%s_auto_shutdown_time",
                                deviceBean?.mac ?: ""
                            ), autoShutDownTime.toString()
                        )
                        setAutoShutDownTime()

                        // The minute value, or 255 for never, is sent as an unsigned 16-bit field.
                        val data = BufferBuilder2().putU16(autoShutDownTime).buffer()
                        scooterViewModel.writeDataToMeter(session, 0xa5, 0xb4, data)

                        BusUtils.post(CommonEvent(47, null))

                    }
                }

            },
            selectPosition
        )
    }

    /**
     * Type 0 is automatic charging, 1 bluetooth-mode CAN reporting, 2 network-mode CAN reporting
     * and 3 cruise control. Each sends one byte that is the inverse of the current flag (1 when
     * off, 0 when on). It returns quietly when the device is not operable or has no session.
     */
    private fun setSwitch(type: Int) {
        if (!DeviceManager.isOperable(this, deviceBean?.mac, false)) return
        val session = DeviceManager.getSession(deviceBean?.mac)
        if (session == null) {
            return
        }
        when (type) {
            0 -> {
                val data = BufferBuilder2().putU8(if (isAutoCharging) 0 else 1).buffer()
                scooterViewModel.writeDataToMeter(session, 0x10, 0x32, data)
                isAutoCharging = !isAutoCharging

                findViewById<ImageView>(R.id.IOT_automatic_charging_function_switch).setImageResource(
                    if (isAutoCharging) R.drawable.switch_on else R.drawable.switch_off
                )
            }
            1 -> {
                val data = BufferBuilder2().putU8(if (isBleModeReporting) 0 else 1).buffer()
                scooterViewModel.writeDataToMeter(session, 0xa2, 0x00, data)
                isBleModeReporting = !isBleModeReporting
                findViewById<ImageView>(R.id.bluetooth_mode_can_data_reporting_switch).setImageResource(
                    if (isBleModeReporting) R.drawable.switch_on else R.drawable.switch_off
                )
                // Shown on every toggle of this switch, whether it turns on or off.
                Kit.showToast(getString(R.string.turned_on_needs_to_remind_users_compress_upload))
            }
            2 -> {
                val data = BufferBuilder2().putU8(if (isNetworkModeReporting) 0 else 1).buffer()
                scooterViewModel.writeDataToMeter(session, 0xa2, 0x01, data)
                isNetworkModeReporting = !isNetworkModeReporting
                findViewById<ImageView>(R.id.network_mode_can_data_reporting_switch).setImageResource(
                    if (isNetworkModeReporting) R.drawable.switch_on else R.drawable.switch_off
                )
            }
            3 -> {
                val data = BufferBuilder2().putU8(if (isCruiseControl) 0 else 1).buffer()
                scooterViewModel.writeDataToMeter(session, 0xa3, 0xd0, data)
                isCruiseControl = !isCruiseControl
                findViewById<ImageView>(R.id.cruise_control_switch).setImageResource(
                    if (isCruiseControl) R.drawable.switch_on else R.drawable.switch_off
                )
            }
        }
    }

    /**
     * Each success record's type picks what it fills: 0 IOT config (APN), 5 meter (shutdown
     * times), 1 IOT function (charging), 2 IOT CAN (reporting) and 3 controller (wheel,
     * circumference, cruise). An error shows a toast but does not stop success records from being
     * applied.
     */
    override fun initSubscribe() {
        scooterViewModel.getScooterFirmwareResult.observe(this, { result ->
            if (result == null) return@observe
            result.error?.let { Kit.showErrorToast(it) }
            result.success?.forEach { resultInfo ->
                when (resultInfo.type) {
                    // IOT 配置
                    0 -> {

                        // Missing IOT config gives empty strings, which also prefill the APN
                        // dialog.
                        apnStr = resultInfo.bfIotConfigInfo?.getApn() ?: ""
                        apnUser = resultInfo.bfIotConfigInfo?.getApnUser() ?: ""
                        apnPassword = resultInfo.bfIotConfigInfo?.getApnPassword() ?: ""
                        findViewById<TextView>(R.id.apn_tv).text = apnStr
                    }
                    // 仪表
                    5 -> {
                        val meterInfo = resultInfo.bfMeterInfo
                        // Missing meter info falls back to 0 and 5; a 0 blanks the label in
                        // setAutoShutDownTime.
                        autoShutDownTime = meterInfo?.autoShutDown ?: 0
                        maxAutoShutDownTime = meterInfo?.maxAutoShutDown ?: 5
                        val autoShutdownTime = autoShutDownTime.toString()
                        val maxAutoShutdownTime = maxAutoShutDownTime.toString()

                        // Both values are saved before setAutoShutDownTime runs, and
                        // showSelectTimeDialog reads them back from SpUtils.
                        SpUtils.putNotSp(
                            String.format(
                                "%s_auto_shutdown_time",
                                deviceBean?.mac ?: ""
                            ), autoShutdownTime
                        )
                        SpUtils.putNotSp(
                            String.format(
                                "%s_max_auto_shutdown_time",
                                deviceBean?.mac ?: ""
                            ), maxAutoShutdownTime
                        )

                        setAutoShutDownTime()
                    }
                    // IOT 功能
                    1 -> {
                        // Only a backupCharge of exactly 1 counts as on; only the IOT switch image
                        // is updated.
                        isAutoCharging = resultInfo.bfIotFunctionInfo?.backupCharge == 1
                        findViewById<ImageView>(R.id.IOT_automatic_charging_function_switch).setImageResource(
                            if (isAutoCharging) R.drawable.switch_on else R.drawable.switch_off
                        )
                    }
                    // IOT CAN
                    2 -> {
                        // Any value other than 0 counts as on, including null when CAN info is
                        // missing, because null != 0 is true.
                        isBleModeReporting = resultInfo.bfIotCanInfo?.bleModel != 0
                        findViewById<ImageView>(R.id.bluetooth_mode_can_data_reporting_switch).setImageResource(
                            if (isBleModeReporting) R.drawable.switch_on else R.drawable.switch_off
                        )

                        isNetworkModeReporting = resultInfo.bfIotCanInfo?.networkModel != 0
                        findViewById<ImageView>(R.id.network_mode_can_data_reporting_switch).setImageResource(
                            if (isNetworkModeReporting) R.drawable.switch_on else R.drawable.switch_off
                        )
                    }
                    // 控制器
                    3 -> {
                        // For example, a raw diameter of 100 displays as 10.0, and missing
                        // controller info shows 0.0.
                        wheelDiameter =
                            0.1 * (resultInfo.bfControllerInfo?.getWheelDiameter()
                                ?: 0).toDouble()
                        findViewById<TextView>(R.id.wheel_diameter_tv).text =
                            wheelDiameter.toString()
                        findViewById<TextView>(R.id.circumference_tv).text =
                            (resultInfo.bfControllerInfo?.getTireCircumference() ?: 0).toString()
                        isCruiseControl =
                            resultInfo.bfControllerInfo?.getCruiseControl() == 1
                        findViewById<ImageView>(R.id.cruise_control_switch).setImageResource(
                            if (isCruiseControl) R.drawable.switch_on else R.drawable.switch_off
                        )
                    }
                }
            }
        })

        // Outcomes published on writeDataResult are shown as toasts by WriteResultObserver.
        scooterViewModel.writeDataResult.observe(this, WriteResultObserver)

        // Ignores results that passwordValidation did not start, and clears the flag so that only
        // the first result is handled.
        loginViewModel.loginResult.observe(this, { result ->
            if (!isLoginValidation) return@observe
            isLoginValidation = false
            result?.apply {
                error?.let { Kit.showErrorToast(it) }
                if (success != null) {
                    DeviceConnectionPasswordActivity.start(this@AdvancedSettingsActivity, deviceBean!!, false)
                }
            }
        })

    }

    /**
     * Connection status from the bus shows dialogs and toasts only while connectType is above 0.
     * STATUS_READY with connectType 1 calls initData again to fetch live firmware info.
     */
    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        when (event.status) {
            DeviceEvent.STATUS_DISCONNECTED -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
                }
            }
            DeviceEvent.STATUS_CONNECTING -> {
                if (connectType > 0) {
                    BLEConnectDialog.show(this, getString(R.string.connecting))
                }
            }
            DeviceEvent.STATUS_CONNECTED -> {
                if (connectType > 0) {
                    Kit.showSuccessToast(R.string.connected)
                }
            }
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_support)
                }
            }
            DeviceEvent.STATUS_READY -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                }
                if (connectType == 1) {
                    initData()
                }
            }
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_found)
                }
            }
        }
    }

    companion object {
        private const val TAG = "AdvancedSettingsActivity"
        /**
         * Puts deviceBean as a Serializable extra under "deviceBean", the key that init reads.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            context.startActivity(
                Intent(context, AdvancedSettingsActivity::class.java)
                    .putExtra("deviceBean", deviceBean as Serializable?)
            )

        }

    }
}
