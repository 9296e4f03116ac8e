/*
 * Shows a screen for reading and changing a BLE device's auto-shutdown time and maximum gear. The
 * target device arrives as the "deviceBean" extra in init. initData either reads cached values
 * from CalvadexBLEProxy.getCanInfo when already connected, or starts a connection with connectType
 * set to 1, after which the STATUS_READY event runs initData again. Taps open SelectTypeWindow2
 * pickers that send commands 0x72 or 0xAD, and the device's replies come back through refresh to
 * update the fields and labels. connectType decides whether connection events show dialogs and
 * toasts here.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.dialog.SelectTypeWindow2
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MeterBleResponse
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.SpUtils
import org.greenrobot.eventbus.Subscribe

class CanActivity : BaseActivity() {
    private var deviceBean: DeviceBean? = null
    /**
     * 0 keeps onDeviceEvent silent; 1 means this screen started the connection, so progress
     * dialogs and toasts show and STATUS_READY reruns initData.
     */
    private var connectType = 0
    /**
     * Gear count as text from the device; it stays empty until a value arrives, which keeps the
     * gear setting tap inactive.
     */
    private var totalGear = ""
    /**
     * Minutes from 1 to 9, or 255 for never; 0 until the device reports a value.
     */
    private var autoShutDownTime = 0
    /**
     * Parallel to timeIndexList: the label at index i describes the value at the same index.
     */
    private val timeStrList = ArrayList<String>()
    private val timeIndexList = ArrayList<Int>()

    override fun setLayoutViewId(): Int = R.layout.activity_can

    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.can)
    }

    override fun initData() {
        // Without a device nothing is read and no connection is attempted.
        val deviceBean = deviceBean ?: return
        if (CalvadexBLEProxy.isConnect(deviceBean.mac)) {
            val canInfoList = CalvadexBLEProxy.getCanInfo()
            for (canInfo in canInfoList) {
                if (canInfo.cmdId == 0x630300) {
                    showAutoShutDownTime(canInfo.strValue)
                } else if (canInfo.cmdId == 0x630000) {
                    setTotalGear(canInfo.strValue)
                }
                LogUtils.i(TAG, "------- $canInfo")
            }
        } else {
            SpUtils.putSp("is_unlock", false)
            connectType = 1
            // typeKey "SoofunBleBike_V1" connects with the CAN MTU size, and any other type uses
            // the UART size.
            CalvadexBLEProxy.connect(deviceBean.mac, if (deviceBean.typeKey == "SoofunBleBike_V1") CalvadexBLEProxy.BLE_CAN_MTU_SIZE else CalvadexBLEProxy.BLE_UART_MTU_SIZE)
        }
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.shutdown_time_layout).setOnClickListener {
            if (CalvadexBLEProxy.isOperable(this, deviceBean?.mac)) {
                showSelectTimeDialog()
            }
        }
        findViewById<LinearLayout>(R.id.set_max_gear_layout).setOnClickListener {
            if (CalvadexBLEProxy.isOperable(this, deviceBean?.mac)) {
                showGearDialog()
            }
        }
        findViewById<LinearLayout>(R.id.gear_setting_layout).setOnClickListener {
            if (CalvadexBLEProxy.isOperable(this, deviceBean?.mac)) {
                // toIntOrNull turns an empty or non-numeric totalGear into 0, so only a positive
                // gear count opens the gear screen.
                if ((totalGear.toIntOrNull() ?: 0) > 0) {
                    // Cleared so that later connection events no longer show dialogs here or rerun
                    // initData.
                    connectType = 0
                    GearSettingNewActivity.start(this, deviceBean, Integer.parseInt(totalGear))
                }
            }
        }
    }

    override fun initSubscribe() {
    }

    private fun showGearDialog() {
        // If totalGear is not one of these labels, for example before the device has answered,
        // indexOf passes -1 as the preselection.
        val selectList = listOf("3", "4", "5", "9")
        SelectTypeWindow2(this, findViewById(R.id.set_max_gear_layout),
            selectList, getString(R.string.set_max_gear),
            { result, _ ->
                CalvadexBLEProxy.sendCmd(0x72, Integer.parseInt(result))
            }, selectList.indexOf(totalGear))
    }

    private fun showSelectTimeDialog() {
        // The lists are rebuilt on every open, so clearing them first stops repeated opens from
        // adding duplicate entries.
        timeStrList.clear()
        timeIndexList.clear()
        for (i in 1..9) {
            timeStrList.add(String.format(getString(R.string.minute_des), i.toString()))
            timeIndexList.add(i)
        }
        timeStrList.add(getString(R.string.never_shutdown))
        // Appended last, so "never" sits at index 9 after the nine minute entries.
        timeIndexList.add(255)
        // For example, autoShutDownTime 0 is not in the list and preselects index 0 (1 minute),
        // while 255 preselects index 9.
        val autoSelect = if (timeIndexList.contains(autoShutDownTime)) timeIndexList.indexOf(autoShutDownTime) else 0
        SelectTypeWindow2(this, findViewById(R.id.shutdown_time_layout),
            timeStrList, getString(R.string.set_automatic_shutdown_time),
            { _, index ->
                autoShutDownTime = timeIndexList[index]
                findViewById<TextView>(R.id.shutdown_time_tv).text =
                    if (autoShutDownTime == 255) getString(R.string.never_shutdown) else String.format(getString(R.string.minute_des),
                        autoShutDownTime.toString()
                    )
                // Unlike the gear picker, this one updates its label at once, before any reply
                // arrives.
                CalvadexBLEProxy.sendCmd(0xAD, autoShutDownTime)
            }, autoSelect)
    }

    companion object {
        private const val TAG = "CanActivity"

        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, CanActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivity(intent)
        }
    }

    /**
     * Because the subscription is sticky, the last posted CommonEvent is also delivered when this
     * subscriber registers.
     */
    @Subscribe(sticky = true)
    fun refresh(event: CommonEvent) {
        // Only type 36 events that carry a MeterBleResponse are handled; the cmd values match the
        // commands sent by the two pickers.
        if (event.type == 36 && event.`object` != null) {
            val meterBleResponse = event.`object` as MeterBleResponse
            val value = meterBleResponse.value
            when (meterBleResponse.cmd) {
                0xAD -> {
                    showAutoShutDownTime(value)
                }
                0x72 -> {
                    setTotalGear(value)
                }
            }
        }
    }

    private fun setTotalGear(value: String?) {
        if (!TextUtils.isEmpty(value)) {
            totalGear = value ?: "5"
            findViewById<TextView>(R.id.set_max_gear_tv)?.text = value.toString()
        }
    }

    private fun showAutoShutDownTime(value: String?) {
        if (!TextUtils.isEmpty(value)) {
            // Numeric values are clamped: "0" becomes 1, "12" becomes 255 (never), and "7" stays
            // 7.
            if (value == "Never shutdown") {
                autoShutDownTime = 255
            } else {
                if (Integer.parseInt(value!!) < 1)
                    autoShutDownTime = 1
                else if (Integer.parseInt(value) > 9)
                    autoShutDownTime = 255
                else
                    autoShutDownTime = Integer.parseInt(value)
            }
            findViewById<TextView>(R.id.shutdown_time_tv)?.text = if (autoShutDownTime == 255) getString(R.string.never_shutdown) else String.format(getString(R.string.minute_des),
                autoShutDownTime.toString()
            )
        }
    }

    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        val status = event.status
        when (status) {
            DeviceEvent.STATUS_CONNECTING -> {
                // The connect dialog appears only when this screen started the connection.
                if (connectType > 0)
                    BLEConnectDialog.show(this, getString(R.string.connecting))
            }
            DeviceEvent.STATUS_CONNECTED -> {
                if (connectType > 0)
                    if (connectType > 0) Kit.showSuccessToast(R.string.connected)
            }
            DeviceEvent.STATUS_DISCONNECTED -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
                }
            }
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_found)
                }
            }
            // Once the device is ready, the dialog closes, and for a connection started here
            // initData runs again to read values over the live link.
            DeviceEvent.STATUS_READY -> {
                if (connectType > 0)
                    BLEConnectDialog.dismiss()
                if (connectType == 1) {
                    initData()
                }
            }
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_support)
                }
            }
        }
    }
}
