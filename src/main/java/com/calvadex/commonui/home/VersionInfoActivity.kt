/*
 * Shows the firmware details of one device handed in through the intent and opens the upgrade
 * screen for rows that report a newer version. initData either reads firmware info over a live
 * Bluetooth session or shows cached info and starts a connection. When the connection reports
 * ready, onDeviceEvent calls initData again. getScooterFirmwareResult rebuilds the rows and
 * requests version checks, and getScooterFirmwareVersionResult attaches new-version data to rows
 * with the same table. The swipe spinner is the shared busy flag: the refresh paths start it, and
 * whichever observer ends the cycle clears it.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.network.bean.DeviceFirmwareVersionBean
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.OpenLocationUtils
import com.calvadex.commonutils.utils.SpUtils
import kotlinx.android.synthetic.main.activity_version_info.*
import org.greenrobot.eventbus.Subscribe

class VersionInfoActivity : BaseActivity() {

    private var deviceBean: DeviceBean? = null
    private lateinit var adapter: VersionInfoAdapter

    private val scooterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(ScooterViewModel::class.java)
    }
    private val deviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java)
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_version_info
    }

    override fun init() {
        // The key matches the one start writes; if the extra is absent, deviceBean stays null and
        // initData does nothing.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        scooterViewModel.appContext = this
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.version_information)
        version_info_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = VersionInfoAdapter()
        version_info_list.adapter = adapter

        //底部点击刷新的视图
        val footView = layoutInflater.inflate(R.layout.version_info_footer_view, null)
        // The isRefreshing check keeps a footer tap during a running load from starting a second
        // initData.
        footView.findViewById<LinearLayout>(R.id.refresh_layout).run {
            setOnClickListener {
                if (!version_info_swipe.isRefreshing) {
                    version_info_swipe.isRefreshing = true
                    initData()
                }
            }
        }
        adapter.addFooterView(footView)
        // The spinner is turned on before any data arrives, so the first load shows progress until
        // an observer in initSubscribe clears it.
        version_info_swipe.isRefreshing = true
    }

    override fun initData() {
        deviceBean?.run {
            scooterViewModel.deviceBean = this
            scooterViewModel.deviceViewModel = deviceViewModel

            // A null mac is checked as "". When connected, firmware is read through the session;
            // otherwise cached info is shown at once and a connection starts, and the later
            // STATUS_READY event reruns this method down the connected branch.
            if (DeviceManager.isConnect(mac ?: "")) {
                DeviceManager.getSession(mac)?.run {
                    scooterViewModel.getFirmwareInfo(this)
                }
            } else {
                scooterViewModel.getFirmwareInfoCach()

                //连接蓝牙设备
                SpUtils.putSp("is_unlock", false)
                DeviceManager.connect(mac, this@VersionInfoActivity.deviceBean?.password, this@VersionInfoActivity.deviceBean?.typeKey ?: "")
            }
        }
    }

    override fun initListener() {
        version_info_swipe.setOnRefreshListener {
            initData()
        }

        // A row opens the upgrade screen only when its newVersionName is non-empty, location
        // passes the check and the device is connected; a disconnected device gets a toast
        // instead.
        adapter.setOnItemClickListener { _, _, position ->
            val item: VersionInfoBean = adapter.getItem(position)
            val newVersion = item.deviceFirmwareVersionBean?.newVersionName
            if (!TextUtils.isEmpty(newVersion)) {
                if (OpenLocationUtils.isOpenLocation(this@VersionInfoActivity)) {
                    if (DeviceManager.isConnect(deviceBean?.mac)) {
                        FirmwareUpgradeActivity.start(this@VersionInfoActivity, deviceBean, item)
                    } else {
                        Kit.showErrorToast(R.string.device_no_connect)
                    }
                }
            }
        }
    }

    override fun initSubscribe() {

        scooterViewModel.getScooterFirmwareResult.observe(this, Observer { result ->
            result ?: return@Observer
            // The error and success blocks are independent, so a result carrying both stops the
            // spinner, shows the toast and still rebuilds the rows.
            result.error?.run {
                version_info_swipe.isRefreshing = false
                Kit.showErrorToast(this)
            }

            result.success?.run {
                // Rows are cleared first, so each refresh replaces the list instead of appending
                // to it.
                adapter.data.clear()
                for (bean in this) {
                    // The type picks which info object fills the row, and missing fields become
                    // "". Type 0 rows get table 16 instead of bean.table, and any unlisted type
                    // adds no row. For example, a type 4 bean becomes a row from bfBatteryInfo.
                    when (bean.type) {
                        3 -> adapter.addData(VersionInfoBean(bean.table, bean.typeName,
                                bean.bfControllerInfo?.sn ?: "",
                                bean.bfControllerInfo?.hardVersion ?: "",
                                bean.bfControllerInfo?.softVersion ?: "", null))
                        5 -> adapter.addData(VersionInfoBean(bean.table, bean.typeName,
                                bean.bfMeterInfo?.sn ?: "", bean.bfMeterInfo?.hardVersion ?: "", bean.bfMeterInfo?.softVersion ?: "", null))
                        4 -> adapter.addData(VersionInfoBean(bean.table, bean.typeName,
                                bean.bfBatteryInfo?.sn ?: "", bean.bfBatteryInfo?.hardVersion ?: "", bean.bfBatteryInfo?.softVersion ?: "", null))
                        6 -> adapter.addData(VersionInfoBean(bean.table, bean.typeName,
                                bean.bfSensorInfo?.sn ?: "", bean.bfSensorInfo?.hardVersion ?: "", bean.bfSensorInfo?.softVersion ?: "", null))
                        0 -> adapter.addData(VersionInfoBean(16, bean.typeName,
                                bean.bfIotConfigInfo?.sn ?: "", bean.bfIotConfigInfo?.hardVersion ?: "", bean.bfIotConfigInfo?.softVersion ?: "", null))
                    }
                }
                if (adapter.data.isNotEmpty()) {
                    // The version request gets a copy of every row built above, taken before the
                    // typeKey filter below removes any.
                    val session = DeviceManager.getSession(deviceBean?.mac ?: "")
                    if (session != null) {
                        scooterViewModel.getFirmwareVersion(session,
                                deviceViewModel, deviceBean?.type ?: "", deviceBean, getList())
                    } else {
                        // Without a session no version result will arrive, so the spinner is
                        // stopped here.
                        version_info_swipe.isRefreshing = false
                    }

                    // 按设备类型过滤需要显示的固件项
                    val filterList = mutableListOf<VersionInfoBean>()
                    for (bean in adapter.data) {
                        // For "SoofunEBike_Ble_V1", tables 16 and 0xa7 are dropped; for the other
                        // two keys only 0xa7 is dropped. Any other typeKey, or a null one, matches
                        // no branch, so filterList stays empty and setList leaves the list empty.
                        // For example, tables 3, 16 and 0xa7 under the first key leave only 3.
                        when (deviceBean?.typeKey) {
                            "SoofunEBike_Ble_V1" -> {
                                if (bean.table != 16 && bean.table != 0xa7) {
                                    filterList.add(bean)
                                }
                            }
                            "SoofunEBike_V1", "SoofunEBike_Circle_Ble_V1" -> {
                                if (bean.table != 0xa7) {
                                    filterList.add(bean)
                                }
                            }
                        }
                    }
                    adapter.setList(filterList)
                } else {
                    // When rows exist and a session is found, the spinner keeps running until
                    // getScooterFirmwareVersionResult clears it. It is stopped here when
                    // nothing was added.
                    version_info_swipe.isRefreshing = false
                }
            }
        })

        scooterViewModel.getScooterFirmwareVersionResult.observe(this, Observer { result ->
            result ?: return@Observer
            // Any version result, success or error, ends the refresh cycle.
            version_info_swipe.isRefreshing = false
            result.error?.run {
                Kit.showErrorToast(this)
            }

            result.success?.run {
                if (isNotEmpty()) {
                    for (bean in this) {
                        setFirmwareVersionInfo(bean)
                    }
                }
            }
        })
    }

    /**
     * A fresh ArrayList is returned, so the view model does not hold the adapter's backing list.
     */
    private fun getList(): ArrayList<VersionInfoBean> = ArrayList<VersionInfoBean>().also {
        adapter.data.forEach { item ->
            it.add(item)
        }
    }

    /**
     * Rows are matched by table, so a version bean with table 16 lands on the type 0 rows. Data is
     * attached only while the device is connected, and a bean matching several rows is set on each
     * of them.
     */
    private fun setFirmwareVersionInfo(bean: DeviceFirmwareVersionBean) {
        adapter.data.forEach { item ->
            if (item.table == bean.table) {
                if (DeviceManager.isConnect(deviceBean?.mac)) {
                    item.deviceFirmwareVersionBean = bean
                }
            }
        }
        // The whole list is redrawn even when no row matched.
        adapter.notifyDataSetChanged()
    }

    /**
     * Connection status handling: the connecting dialog shown on STATUS_CONNECTING is dismissed by
     * every later status except STATUS_CONNECTED.
     */
    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        when (event.status) {
            DeviceEvent.STATUS_CONNECTING -> {
                BLEConnectDialog.show(this, getString(R.string.connecting))
            }
            DeviceEvent.STATUS_CONNECTED -> {
                Kit.showSuccessToast(R.string.connected)
            }
            DeviceEvent.STATUS_DISCONNECTED -> {
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(R.string.disconnected)
            }
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(R.string.device_no_support)
            }
            DeviceEvent.STATUS_READY -> {
                BLEConnectDialog.dismiss()
                // After STATUS_READY, initData finds the device connected and reads firmware over
                // the session instead of the cache.
                initData()
            }
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(R.string.device_no_found)
            }
        }
    }

    companion object {

        private const val TAG = "VersionInfoActivity"

        /**
         * The bean travels as a Serializable extra under "deviceBean", the key init reads back.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            context.startActivity(Intent(context, VersionInfoActivity::class.java).apply {
                putExtra("deviceBean", deviceBean)
            })
        }

    }
}
