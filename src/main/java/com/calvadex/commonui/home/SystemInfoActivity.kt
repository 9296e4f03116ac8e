/*
 * Shows drive-system information for one device passed in by start, listing firmware tables
 * fetched through ScooterViewModel and letting child rows write new values back. Reads and writes
 * both need a live session. When DeviceManager reports the device unconnected, the activity sets
 * isGetFirmwareInfo or isModifyCmd, starts a connection, and replays the pending read or write
 * when onDeviceEvent receives STATUS_READY. Firmware results arrive through LiveData observed in
 * initSubscribe, are filtered by the device typeKey and handed to SystemInfoAdapter. Write results
 * become a success or failure toast.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.network.bean.DeviceFirmwareTypeInfo
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.SpUtils
import org.greenrobot.eventbus.Subscribe

/**
 * @Description: 驱动系统信息
 */
class SystemInfoActivity : BaseActivity() {
    companion object {
        private const val TAG = "BatteryInfoActivity"
        /**
         * Stores the possibly null bean under the "deviceBean" key that init reads back. A null
         * bean leaves the screen with nothing loaded, since initData and sendData both act only
         * inside deviceBean?.let.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, SystemInfoActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivity(intent)
        }
    }

    private var deviceBean: DeviceBean? = null
    private val scooterViewModel by lazy { ViewModelProvider(this, ViewModelFactory(this))[ScooterViewModel::class.java] }
    private val deviceViewModel by lazy { ViewModelProvider(this, ViewModelFactory(this))[DeviceViewModel::class.java] }
    private lateinit var adapter: SystemInfoAdapter
    /**
     * These hold the last table, address and bytes sent by a child row, so the same write can be
     * issued once the connection becomes ready.
     */
    private var currentTable = 0
    private var currentAddress = 0
    private var currentData = ByteArray(0)
    /**
     * These pending-action flags are set before connect and cleared in onDeviceEvent on
     * STATUS_READY, so each queued read or write runs once per ready event.
     */
    private var isModifyCmd = false
    private var isGetFirmwareInfo = false

    override fun setLayoutViewId(): Int {
        return R.layout.activity_system_info
    }

    override fun init() {
        // A missing extra yields null here.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        scooterViewModel.appContext = this
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.drive_system_information)
        findViewById<RecyclerView>(R.id.system_info_list).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // This listener is passed through SystemInfoAdapter to each SystemInfoChildAdapter. A
        // row's write goes straight out when the device is connected; otherwise it is stored and
        // sent from onDeviceEvent after STATUS_READY.
        adapter = SystemInfoAdapter(object : SendFirmwareItemDataListener {
            override fun sendData(dataTable: Int, dataAddress: Int, data: ByteArray) {
                currentTable = dataTable
                currentAddress = dataAddress
                currentData = data
                deviceBean?.let {
                    if (DeviceManager.isConnect(it.mac)) {
                        writeData(currentTable, currentAddress, currentData)
                    } else {
                        // Resets the stored "is_unlock" flag before reconnecting, as initData also
                        // does.
                        SpUtils.putSp("is_unlock", false)
                        isModifyCmd = true
                        DeviceManager.connect(
                            it.mac,
                            deviceBean?.password,
                            deviceBean?.typeKey ?: ""
                        )
                    }
                }
            }
        })
        findViewById<RecyclerView>(R.id.system_info_list).adapter = adapter
    }

    private fun writeData(dataTable: Int, dataAddress: Int, data: ByteArray) {
        // Looks up the session by the bean's mac. Callers reach this only after isConnect was true
        // or STATUS_READY arrived, and the non-null assertion relies on that.
        val dataSession = DeviceManager.getSession(deviceBean?.mac)
        scooterViewModel.writeDataToMeter(dataSession!!, dataTable, dataAddress, data)
    }

    override fun initData() {
        deviceBean?.let {
            scooterViewModel.deviceBean = it
            scooterViewModel.deviceViewModel = deviceViewModel
            // On a connected device with a session, the refresh spinner is shown until
            // getScooterFirmwareResult clears it. If isConnect is true but the session is null,
            // nothing is requested and the spinner is left as it was.
            if (DeviceManager.isConnect(it.mac ?: "")) {
                val session = DeviceManager.getSession(it.mac)
                if (session != null) {
                    findViewById<SwipeRefreshLayout>(R.id.system_info_swipe).isRefreshing = true
                    scooterViewModel.getFirmwareInfo(session)
                }
            } else {
                // When the device is not connected, cached firmware info is loaded first so the
                // list can fill while connecting. A fresh read is then flagged, so initData runs
                // again on STATUS_READY.
                scooterViewModel.getFirmwareInfoCach()
                SpUtils.putSp("is_unlock", false)
                isGetFirmwareInfo = true
                DeviceManager.connect(it.mac, deviceBean?.password, deviceBean?.typeKey ?: "")
            }
        }
    }

    override fun initListener() {
        // Pull-to-refresh reruns the whole load, including reconnecting when the device has
        // dropped.
        findViewById<SwipeRefreshLayout>(R.id.system_info_swipe).setOnRefreshListener {
            initData()
        }
    }

    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        when (event.status) {
            DeviceEvent.STATUS_CONNECTING -> BLEConnectDialog.show(this, getString(R.string.connecting))
            DeviceEvent.STATUS_DISCONNECTED -> {
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(R.string.disconnected)
            }
            DeviceEvent.STATUS_READY -> {
                BLEConnectDialog.dismiss()
                // Both flags are checked independently, so a pending read and a pending write can
                // each run on the same ready event.
                if (isGetFirmwareInfo) {
                    isGetFirmwareInfo = false
                    initData()
                }
                if (isModifyCmd) {
                    isModifyCmd = false
                    writeData(currentTable, currentAddress, currentData)
                }
            }
            DeviceEvent.STATUS_CONNECTED -> Kit.showSuccessToast(R.string.connected)
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(R.string.device_no_support)
            }
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(R.string.device_no_found)
            }
        }
    }

    override fun initSubscribe() {
        scooterViewModel.getScooterFirmwareResult.observe(this) {
            it?.let {
                // The spinner is cleared on any non-null result, whether error or success.
                findViewById<SwipeRefreshLayout>(R.id.system_info_swipe).isRefreshing = false
                it.error?.let {
                    Kit.showErrorToast(it)
                }
                it.success?.let {
                    val dataList: ArrayList<DeviceFirmwareTypeInfo> = ArrayList()
                    for (tableInfo in it) {
                        // A null typeKey makes continue skip every entry, and a typeKey matching
                        // neither branch adds nothing, so both cases produce an empty list. The
                        // first branch hides five table numbers and the second hides three. For
                        // example, a table of 0xA1 is shown for the second group of keys but
                        // hidden for the first.
                        when (deviceBean?.typeKey ?: continue) {
                            "SoofunEBike_Ble_V1" -> if (tableInfo.table != 0x10 && tableInfo.table != 0xA1 && tableInfo.table != 0xA2 && tableInfo.table != 0xA7 && tableInfo.table != 0xA9) {
                                dataList.add(tableInfo)
                            }
                            "SoofunEBike_Circle_Ble_V1", "SoofunEBike_V1" -> if (tableInfo.table != 0xA2 && tableInfo.table != 0xA7 && tableInfo.table != 0xA9) {
                                dataList.add(tableInfo)
                            }
                        }
                    }
                    adapter.setList(dataList)
                }
            }
        }
        scooterViewModel.writeDataResult2.observe(this) {
            it?.let { result ->
                result.error?.let {
                    Kit.showErrorToast(it)
                }
                result.success?.let {
                    // A result field of 0 counts as success; any other value shows the
                    // edit-failure toast.
                    if (it.result == 0) Kit.showSuccessToast(R.string.successfully_modified) else Kit.showErrorToast(
                        R.string.fail_to_edit
                    )
                }
            }
        }
    }
}
