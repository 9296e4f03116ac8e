/*
 * Shows one row per firmware type from a string array, fills each row's hardware version, software
 * version and serial number from Bluetooth replies delivered as sticky CommonEvents, and then asks
 * DeviceViewModel for the newest firmware, attaching each result to the row with the same table.
 * initData reads the base info when the device's MAC is connected; otherwise it starts a
 * connection, and the STATUS_READY DeviceEvent calls initData again to do the read. Each
 * serial-number reply appends one descriptor to firmwareVersionList, and the serial-number reply
 * for row 3 sends the server query. Tapping a row that has a newest version name opens
 * FirmwareUpgradeNewActivity, and the menu opens ManualUpgradeActivity with a copy of the rows.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.network.bean.DeviceFirmwareVersionBean
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MeterBleResponse
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.OpenLocationUtils
import com.calvadex.commonutils.utils.SpUtils
import kotlinx.android.synthetic.main.activity_ota.*
import org.greenrobot.eventbus.Subscribe
import java.io.Serializable

/**
 * view layer, ota act of the device
 */
class OtaActivity : BaseActivity() {

    companion object {

        private const val TAG = "OtaActivity"

        /**
         * The bean travels as a Serializable extra under "deviceBean", the same key init reads
         * back. A null bean is accepted and leaves deviceBean null, in which case initData does
         * nothing.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, OtaActivity::class.java)
            intent.putExtra("deviceBean", deviceBean as Serializable?)
            context.startActivity(intent)
        }
    }

    /**
     * Stays null when no bean was passed, so no read or connection is ever started, and taps check
     * the connection of a null MAC.
     */
    private var deviceBean: DeviceBean? = null

    private lateinit var adapter: VersionInfoAdapter

    private val deviceViewModel by lazy {
        ViewModelProvider(
            this, ViewModelFactory(this)
        ).get(
            DeviceViewModel::class.java
        )
    }

    /**
     * Receives one descriptor per row whose serial number has been read. It is cleared only when
     * initData starts a read on a connected device, so each refresh appends to an empty list.
     */
    private val firmwareVersionList: ArrayList<DeviceFirmwareVersionBean> = arrayListOf()

    override fun setLayoutViewId(): Int {
        return com.calvadex.commonui.R.layout.activity_ota
    }

    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(com.calvadex.commonui.R.string.ota)
        menuImg.setImageResource(com.calvadex.commonui.R.drawable.manual)
        //init list
        ota_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = VersionInfoAdapter()
        ota_list.adapter = adapter
        // Row tables are 255 plus the array index, so the third name gets table 257.
        // setFirmwareVersionInfo matches server results to rows by this value.
        val typeNames = resources.getStringArray(com.calvadex.commonui.R.array.new_firmware_types)
        typeNames.forEachIndexed { index, item ->
            val bean = VersionInfoBean(
                255 + index,
                item,
                "", "", "", null
            )
            adapter.addData(bean)
        }
    }

    override fun initData() {
        deviceBean?.let { bean ->
            if (CalvadexBLEProxy.isConnect(bean.mac)) {// connected
                ota_swipe.isRefreshing = true
                firmwareVersionList.clear()
                CalvadexBLEProxy.getBaseInfo()
            } else {
                // The stored "is_unlock" flag is reset before each new connection. The MTU passed
                // to connect is the CAN size for typeKey "SoofunBleBike_V1" and the UART size for
                // any other type.
                SpUtils.putSp("is_unlock", false)
                //connect
                CalvadexBLEProxy.connect(bean.mac, if (bean.typeKey == "SoofunBleBike_V1") CalvadexBLEProxy.BLE_CAN_MTU_SIZE else CalvadexBLEProxy.BLE_UART_MTU_SIZE)
            }
        }
    }

    override fun initListener() {
        baseMenuView.setOnClickListener {
            ManualUpgradeActivity.start(this, deviceBean, list)

        }
        ota_swipe.setOnRefreshListener {
            initData()
        }
        // Taps on rows with no newest version name, or with no firmware bean yet, do nothing. A
        // tap also stops early when the location check returns false, and it only shows a toast
        // when the device is not connected.
        adapter.setOnItemClickListener { _, _, position ->
            val bean = adapter.getItem(position)
            val code = bean.deviceFirmwareVersionBean?.newVersionName ?: ""
            if (!TextUtils.isEmpty(code)) {
                if (!OpenLocationUtils.isOpenLocation(this)) {
                    return@setOnItemClickListener
                }
                if (CalvadexBLEProxy.isConnect(deviceBean?.mac)) {
                    FirmwareUpgradeNewActivity.start(this, deviceBean, bean)
                } else {
                    Kit.showErrorToast(com.calvadex.commonui.R.string.device_no_connect)
                }
            }
        }

    }

    /**
     * Each read builds a new ArrayList holding the adapter's current items. The list is new, but
     * the item objects are the same ones the adapter shows.
     */
    private val list: ArrayList<VersionInfoBean>
        get() {
            val list: ArrayList<VersionInfoBean> = arrayListOf()
            adapter.data.forEach {
                list.add(it)
            }
            return list
        }

    override fun initSubscribe() {
        // Every result stops the refresh spinner, shows its error if it has one, and applies each
        // returned firmware bean to the rows.
        deviceViewModel.getNewestFirmwareResult.observe(this, Observer {
            it?.let { result ->
                ota_swipe.isRefreshing = false
                result.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                result.success?.let { success ->
                    if (success.isNotEmpty()) {
                        success.forEach { bean ->
                            setFirmwareVersionInfo(bean)
                        }
                    }
                }
            }
        })
    }

    /**
     * Every row whose table equals the firmware's table takes the bean, and the whole list is then
     * redrawn once.
     */
    private fun setFirmwareVersionInfo(firmware: DeviceFirmwareVersionBean) {
        adapter.data.forEach {
            if (it.table == firmware.table) {
                it.deviceFirmwareVersionBean = firmware
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * 刷新被蓝牙更改过的属性
     */
    @Subscribe(sticky = true)
    fun refresh(event: CommonEvent) {
        // Because the subscription is sticky, the latest posted CommonEvent is also delivered when
        // the activity registers, not only events posted later. Only type 36 is handled here, and
        // its object is cast to MeterBleResponse.
        if (event.type == 36) {
            event.`object`?.let {
                val ble = it as MeterBleResponse
                val value = ble.value
                // Each row has a group of codes: base for hardware, base+1 for software and base+3
                // for serial number. For example, 221184, 221185 and 221187 fill row 0; 286720
                // fills row 1, 155648 row 2 and 90112 row 3. Only the serial-number codes mark a
                // row's read as finished.
                when (ble.cmd) {
                    90112 -> {//硬件
                        val item = adapter.data[3]
                        item.hardwareVersion = value
                        setData(3, false, item)
                    }
                    90113 -> {//软件
                        val item = adapter.data[3]
                        item.softwareVersion = value
                        setData(3, false, item)
                    }
                    90115 -> {// SN
                        val item = adapter.data[3]
                        item.snNum = value
                        setData(3, true, item)
                    }
                    155648 -> {//硬件
                        val item = adapter.data[2]
                        item.hardwareVersion = value
                        setData(2, false, item)
                    }
                    155649 -> {//软件
                        val item = adapter.data[2]
                        item.softwareVersion = value
                        setData(2, false, item)
                    }
                    155651 -> {// SN
                        val item = adapter.data[2]
                        item.snNum = value
                        setData(2, true, item)
                    }
                    221184 -> {//硬件
                        val item = adapter.data[0]
                        item.hardwareVersion = value
                        setData(0, false, item)
                    }
                    221185 -> {//软件
                        val item = adapter.data[0]
                        item.softwareVersion = value
                        setData(0, false, item)
                    }
                    221187 -> {// SN
                        val item = adapter.data[0]
                        item.snNum = value
                        setData(0, true, item)
                    }
                    286720 -> {//硬件
                        val item = adapter.data[1]
                        item.hardwareVersion = value
                        setData(1, false, item)
                    }
                    286721 -> {//软件
                        val item = adapter.data[1]
                        item.softwareVersion = value
                        setData(1, false, item)
                    }
                    286723 -> {// SN
                        val item = adapter.data[1]
                        item.snNum = value
                        setData(1, true, item)
                    }
                }

            }
        }
    }

    /**
     * The item is stored back at its position and the list is redrawn. When isReadEnd is set, a
     * descriptor is appended whose address is the row's software-version code, e.g. 286721 for
     * position 1, the same code that filled that row's softwareVersion.
     */
    private fun setData(position: Int, isReadEnd: Boolean, bean: VersionInfoBean) {
        adapter.data[position] = bean
        adapter.notifyDataSetChanged()
        if (isReadEnd) {
            val firmwareBean = DeviceFirmwareVersionBean().apply {
                name = bean.deviceName
                code = bean.softwareVersion
                table = bean.table
                // software version address of the item's device
                when (position) {
                    0 -> address = 221185
                    1 -> address = 286721
                    2 -> address = 155649
                    3 -> address = 90113
                }
            }
            firmwareVersionList.add(
                firmwareBean
            )
        }

        // Only row 3's serial-number reply shows the menu and sends the query. The list sent
        // therefore holds only the rows whose serial number arrived before row 3's.
        if (position == 3 && isReadEnd) {
            baseMenuView.visibility = View.VISIBLE
            deviceViewModel.getNewestFirmware(
                deviceBean,
                list,
                deviceBean?.type ?: "",
                firmwareVersionList
            )
        }
    }


    /**
     * This subscription is not sticky, so only connection events posted while the activity is
     * registered reach it.
     */
    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        when (event.status) {
            DeviceEvent.STATUS_DISCONNECTED -> {// disconnected
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(com.calvadex.commonui.R.string.disconnected)
            }
            DeviceEvent.STATUS_CONNECTING -> {// connecting
                BLEConnectDialog.show(this, getString(com.calvadex.commonui.R.string.connecting))
            }
            DeviceEvent.STATUS_CONNECTED -> {// connected
                Kit.showSuccessToast(com.calvadex.commonui.R.string.connected)
            }
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {// device no found
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(com.calvadex.commonui.R.string.device_no_found)
            }
            // The connection is ready, so initData now sees the device as connected and requests
            // the base info.
            DeviceEvent.STATUS_READY -> {// ready, read the versions
                BLEConnectDialog.dismiss()
                initData()
            }
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {// no support service
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(com.calvadex.commonui.R.string.device_no_support)
            }
        }
    }


}
