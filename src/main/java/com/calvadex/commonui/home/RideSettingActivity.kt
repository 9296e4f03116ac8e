/*
 * Lets the user view and change a scooter's start gear over a BLE session to the device described
 * by the DeviceBean in the launch intent. If the device is already connected, initData reads the
 * start gear and the meter's gear count straight from it. Otherwise it loads firmware info and
 * starts a connection, and the READY event runs initData again to do those reads. The
 * ScooterViewModel LiveData observers fill startGearGear and totalGear, which gate and seed the
 * gear picker and the link to GearSettingActivity. connectType decides whether connection events
 * show dialogs and toasts here.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.dialog.SelectTypeWindow2
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.SpUtils
import com.soltavex.support.ble.utils.BufferBuilder2
import com.soltavex.support.ble.utils.BufferConverter2

import kotlinx.android.synthetic.main.activity_ride_setting.*

import org.greenrobot.eventbus.Subscribe

/**
 * 骑行设置
 */
class RideSettingActivity : BaseActivity() {
    /**
     * Set from the intent in init; when null, initData skips all reads and connection work.
     */
    var deviceBean: DeviceBean? = null

    /**
     * 启动档位
     */
    var startGearGear = 0

    /**
     * 控制器知识库协议版本
     */
    private var controllerProtocolVersion = 0

    /**
     * 仪表总档位
     */
    var totalGear = 0

    /**
     * 1启动连接，0不处理连接事件
     */
    private var connectType = 0
    /**
     * Both view models are built lazily from the same factory on first use; initData hands
     * deviceViewModel to scooterViewModel before any read or connect.
     */
    private val scooterViewModel: ScooterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))
            .get(ScooterViewModel::class.java)
    }
    private val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))
            .get(DeviceViewModel::class.java)
    }

    override fun setLayoutViewId() = R.layout.activity_ride_setting
    override fun init() {
        // Reads back the Serializable extra that start stores under the same "deviceBean" key.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        scooterViewModel.appContext = this
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = resources.getString(R.string.set_up_a_personalised_ride)
    }

    override fun initData() {
        // Copies the mutable field into a local so the null check smart-casts for the rest of the
        // method.
        val deviceBean = this.deviceBean
        if (deviceBean != null) {
            scooterViewModel.deviceBean = deviceBean
            scooterViewModel.deviceViewModel = deviceViewModel

            if (DeviceManager.isConnect(deviceBean?.mac ?: "")) {
                val iSession = DeviceManager.getSession(deviceBean?.mac)
                // The answers arrive in the readDataResult observer, matched by cmd: 0xD2 gives
                // the start gear as one byte and 0xA0 gives the total gear count as two bytes.
                if (iSession != null) {
                    //启动档位
                    scooterViewModel.readDataFromMeter(iSession, 0xA3, 0xD2, 1)
                    //仪表支持档位
                    scooterViewModel.readDataFromMeter(iSession, 0xA5, 0xA0, 2)
                }
            } else {
                // The result lands in the getScooterFirmwareResult observer, which can set
                // totalGear and startGearGear before any connection exists.
                scooterViewModel.getFirmwareInfoCach()
                SpUtils.putSp("is_unlock", false)
                // With connectType at 1, onDeviceEvent shows the connecting dialog and status
                // toasts, and on STATUS_READY calls initData again, which then takes the connected
                // branch.
                connectType = 1
                // A null typeKey is passed on as an empty string.
                DeviceManager.connect(
                    deviceBean?.mac,
                    deviceBean?.password,
                    if (deviceBean?.typeKey == null) "" else deviceBean?.typeKey!!
                )
            }
        }
    }

    override fun initListener() {
        start_gear_layout.setOnClickListener {
            if (DeviceManager.isOperable(
                    this,
                    deviceBean?.mac,
                    true
                )
            ) {
                //启动档位
                if (totalGear > 0) {
                    val strList = mutableListOf<String>()
                    // Builds labels "1" through totalGear; for example, totalGear 5 gives
                    // "1","2","3","4","5".
                    for (i in 1..totalGear) {
                        strList.add(i.toString())
                    }
                    // The last argument preselects the current gear as a zero-based index, so gear
                    // 3 preselects index 2 and a gear of 0 preselects the first entry.
                    SelectTypeWindow2(
                        this,//上下文对象
                        start_gear_layout,//依附的viw
                        strList,//类型列表
                        getString(R.string.boot_default_gear),//标题栏
                        object : SelectTypeWindow2.SelectTypeWindowCall {
                            //回调
                            override fun typeCall(s: String?, index: Int) {
                                //发送档位数据
                                val iSession = DeviceManager.getSession(deviceBean?.mac)
                                if (iSession != null) {
                                    // Index is zero-based, so picking the third entry gives index
                                    // 2 and gear 3; the label and value change only when a session
                                    // exists.
                                    startGearGear = index + 1
                                    start_gear_tv.setText(startGearGear.toString())
                                    // Two writes go out in this order: the value 1 (1 shl 0) to
                                    // 0xD1, then the chosen gear as one unsigned byte to 0xD2;
                                    // each answer arrives in writeDataResult.
                                    scooterViewModel.writeDataToMeter(
                                        iSession,
                                        0xA3,
                                        0xD1,
                                        BufferBuilder2().putU8(1 shl 0).buffer()
                                    )
                                    scooterViewModel.writeDataToMeter(
                                        iSession,
                                        0xA3,
                                        0xD2,
                                        BufferBuilder2().putU8(startGearGear).buffer()
                                    )
                                }
                            }
                        },
                        if (startGearGear > 0) startGearGear - 1 else 0
                    )
                }
            }
        }
        gear_setting_layout.setOnClickListener {
            // Both entries need totalGear above zero, and only type-5 firmware data or the 0xA0
            // read sets it.
            if (totalGear > 0) {
                // Clears connectType so connection events while the gear screen is open no longer
                // show dialogs here or rerun initData.
                connectType = 0
                GearSettingActivity.start(this, deviceBean, totalGear)
            }
        }
    }

    override fun initSubscribe() {
        //固件版本号
        scooterViewModel.getScooterFirmwareResult.observe(this, Observer {
            // Error and success are checked separately, so one result can show an error toast and
            // still apply its data.
            if (it == null) return@Observer
            val error = it.error
            if (error != null) {
                Kit.showErrorToast(error)
            }
            val success = it.success
            if (success != null) {
                for (data in success) {
                    // Only type 5 (meter) and type 3 (controller) entries are used; a missing
                    // nested info object yields 0, and for totalGear that keeps the gear picker
                    // disabled.
                    when (data.type) {
                        //仪表
                        5 -> {
                            totalGear = data.bfMeterInfo?.totalGear ?: 0
                        }
                        //控制器
                        3 -> {
                            startGearGear = data.bfControllerInfo?.bootDefaultGearValue ?: 0
                            start_gear_tv.text = startGearGear.toString()
                        }
                    }
                }
            }
        })

        // Live reads overwrite any values set earlier from firmware info.
        scooterViewModel.readDataResult.observe(this, Observer {
            if (it == null) return@Observer
            val error = it.error
            if (error != null) {
                Kit.showErrorToast(error)
            }
            val success = it.success
            if (success != null) {
                when (success.cmd) {
                    //启动档位
                    0xD2 -> {
                        val converter = BufferConverter2(success.data)
                        startGearGear = converter.u8
                        start_gear_tv.setText(startGearGear.toString())
                    }
                    //A5 仪表可显示的档位 断电失忆
                    0xA0 -> {
                        val converter = BufferConverter2(success.data)
                        // Reads the gear count as an unsigned 16-bit value, unlike the one-byte
                        // start gear.
                        totalGear = converter.u16
                    }
                }
            }
        })

        // Shows one toast per write answer, so a gear change that sends two writes gets two
        // results here.
        scooterViewModel.writeDataResult.observe(this, Observer {
            if (it == null) return@Observer
            val error = it.error
            if (error != null) {
                Kit.showErrorToast(error)
            }
            if (it.success != null) {
                Kit.showSuccessToast(R.string.successfully_modified)
            }
        })
    }

    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        // Every reaction is gated on connectType, so with connectType at 0 all connection events
        // are ignored on this screen.
        when (event.status) {
            //连接中
            DeviceEvent.STATUS_CONNECTING -> {
                if (connectType > 0) BLEConnectDialog.show(this, getString(R.string.connecting))
            }
            //断开
            DeviceEvent.STATUS_DISCONNECTED -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
                }
            }
            //已连接
            DeviceEvent.STATUS_CONNECTED -> {
                if (connectType > 0) {
                    Kit.showSuccessToast(R.string.connected)
                }
            }
            //数据就绪
            DeviceEvent.STATUS_READY -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                }
                // connectType is only ever 0 or 1, so this reload runs exactly when the dialog was
                // dismissed above.
                if (connectType == 1) {
                    initData()
                }
            }
            //设备不支持
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_support)
                }
            }
            //未找到设备
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_found)
                }
            }
        }
    }

    companion object {
        private const val TAG = "RideSettingActivity"

        /**
         * Puts the DeviceBean into the intent as a Serializable extra, and init reads it back; a
         * null bean opens a screen that loads nothing.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val starter = Intent(context, RideSettingActivity::class.java)
                .putExtra("deviceBean", deviceBean)
            context.startActivity(starter)
        }
    }
}
