/*
 * Shows the user's bound devices in a pull-to-refresh list and lets them switch to, unbind or
 * rename one. Requests go through DeviceViewModel, and their results come back as LiveData
 * observed in initSubscribe. handlerDevice keeps the stored "current_device" key pointing at an
 * entry in the list and rebuilds macList, which is handed to BleSearchActivity. Switching or
 * unbinding first disconnects the old device through DeviceManager or CalvadexBLEProxy.
 * isFinishRefreshDevice records whether anything changed, so that onDestroy can post an event of
 * type 8.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.HintDialog
import com.calvadex.commonui.dialog.ModifyNameDialog
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.CameraWindow
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils

import org.greenrobot.eventbus.Subscribe

/**
 * Screen for picking, unbinding and renaming bound devices; the device list itself lives in
 * DeviceAdapter.
 */
class VehicleSwitchingActivity : BaseActivity() {

    /**
     * Built on first access through ViewModelFactory with this activity, so every observer and
     * request below shares one instance.
     */
    private val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this)
        ).get(DeviceViewModel::class.java)
    }

    /**
     * Assigned in initView; initListener and handlerDevice dereference it, so initView must run
     * before either.
     */
    private lateinit var adapter: DeviceAdapter
    /**
     * MACs of the listed devices without duplicates, rebuilt on every list result and passed to
     * BleSearchActivity from the menu and guide buttons.
     */
    private val macList: ArrayList<String> = ArrayList()
    /**
     * Only ever set to true in this class, never reset, so one change during the visit is enough
     * to trigger the event in onDestroy.
     */
    private var isFinishRefreshDevice: Boolean = false //判断返回时是否发送刷新设备
    /**
     * Remembered when an unbind is confirmed so resultObserver knows which device to remove
     * locally; a later unbind overwrites it.
     */
    private var deleteDeviceBean:DeviceBean? = null

    companion object {
        private const val TAG: String = "VehicleSwitchingActivity"
        fun start(context: Context) {
            val starter = Intent(context, VehicleSwitchingActivity::class.java)
            context.startActivity(starter)
        }
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_vehicle_switching
    }

    override fun initView() {
        val statusBarView = findViewById<View>(R.id.vehicle_status_bar_view)
        PublicUtils.setStatusBarView(this, statusBarView)

        val titleTv = findViewById<TextView>(R.id.title_text_tv)
        titleTv.text = getString(R.string.vehicle_switching)

        val recyclerView = findViewById<RecyclerView>(R.id.vehicle_list)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        adapter = DeviceAdapter()
        findViewById<RecyclerView>(R.id.vehicle_list).adapter = adapter

        // The spinner shows from the start and is cleared only when a non-null list result
        // arrives.
        findViewById<SwipeRefreshLayout>(R.id.vehicle_swipe).isRefreshing = true

        initGuideGoLayout()
    }

    private fun initGuideGoLayout() {
        //首次提示
        val isConnectGuide = SpUtils.getStringNotSp("is_connect_guide")
        // TextUtils.isEmpty treats both null and "" as empty, so the guide overlay appears
        // whenever the key has no value.
        if (TextUtils.isEmpty(isConnectGuide)) {
            findViewById<LinearLayout>(R.id.vehicle_guide_layout).visibility = View.VISIBLE
            // -1 is MATCH_PARENT for width and height; the top margin of status bar height keeps
            // the content below the status bar, and END gravity pushes it to the trailing edge.
            val layoutParams = LinearLayout.LayoutParams(-1, -1)
            layoutParams.topMargin = PublicUtils.getStatusBarHeight(this)
            findViewById<LinearLayout>(R.id.vehicle_guide_content_layout).layoutParams = layoutParams
            findViewById<LinearLayout>(R.id.vehicle_guide_content_layout).gravity = Gravity.END
        }
    }

    override fun initData() {
        // Also reached on pull-to-refresh, after a rename or delete succeeds, and from refresh().
        deviceViewModel.getNewDeviceList(this, false)
    }


    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.menu_layout).setOnClickListener {
            BleSearchActivity.start(this, macList)
        }

        findViewById<SwipeRefreshLayout>(R.id.vehicle_swipe).setOnRefreshListener {
            initData()
            // Set on every manual refresh, even when the reloaded list turns out unchanged.
            isFinishRefreshDevice = true
        }

        adapter.setOnItemClickListener { _, _, position ->
            val deviceBean = adapter.getItem(position)
            changeDevice(deviceBean)
        }

        adapter.setOnItemLongClickListener { _, _, position ->
            val deviceBean = adapter.getItem(position)
            showSelectorPopup(deviceBean)
            // Returning true reports the long click as handled.
            true
        }

        //拦截引导层下方的点击
        findViewById<LinearLayout>(R.id.vehicle_guide_layout).setOnClickListener {

        }
        // Leaves this screen after opening the search; macList is still empty if no list result
        // has arrived yet.
        findViewById<TextView>(R.id.btn_go_next).setOnClickListener {
            BleSearchActivity.start(this, macList)
            findViewById<LinearLayout>(R.id.vehicle_guide_layout).visibility = View.GONE
            finish()
        }
    }

    /**
     * 切换设备
     */
    internal fun changeDevice(deviceBean: DeviceBean?) {
        //切换当前连接的设备 如果是在骑行中，需要连接其他设备，弹窗提示退出骑行模式才可以切换
        var currentDevice = SpUtils.getStringNotSp("current_device")
        // A null bean or null MAC collapses to "", which is then compared against the stored
        // current device.
        var deviceMac = deviceBean?.mac?:""
        // Tapping the device that is already current does nothing.
        if (currentDevice != deviceMac) {
            // For a current device "AA:BB" the ride flag is read from key "AA:BB_ride_status".
            val isRideStr = String.format("%s_ride_status", currentDevice)
            val rideStatus: String? = SpUtils.getStringNotSp(isRideStr)
            //1 骑行
            if (rideStatus == "1" && (DeviceManager.isConnect(currentDevice) || CalvadexBLEProxy.isConnect(currentDevice))) {
                val hintDialog = HintDialog(this)
                hintDialog.setContent(getString(R.string.switch_vehicle))
                hintDialog.show()
            } else {
                //非骑行，可以直接断开  连接新设备
                if (!TextUtils.isEmpty(currentDevice) && DeviceManager.isConnect(currentDevice)) {
                    DeviceManager.disconnect(currentDevice)
                }

                if (!TextUtils.isEmpty(currentDevice) && CalvadexBLEProxy.isConnect(currentDevice)) {
                    CalvadexBLEProxy.disconnect(currentDevice)
                }
                // The new choice is stored before the list is redrawn and the event of type 29
                // carrying the bean is posted with postSticky.
                SpUtils.putNotSp("current_device",deviceBean?.mac?:"")
                adapter.notifyDataSetChanged()
                BusUtils.postSticky(CommonEvent(29, deviceBean))
                isFinishRefreshDevice = true
            }
        }
    }

    /**
     * 弹出选择框
     */
    private fun showSelectorPopup(deviceBean: DeviceBean?) {
        // The window position maps to the three labels set below: 0 switches, 1 unbinds, 2
        // renames; any other position is ignored.
        val cameraWindow = CameraWindow(this, true, false, object : CameraWindow.CameraWindowCall {
            override fun windowCall(position: Int) {
                when (position) {
                    0 -> changeDevice(deviceBean)
                    1 -> {
                        val promptDialog = PromptDialog(this@VehicleSwitchingActivity)
                        promptDialog.setTitle(getString(R.string.hint))
                        promptDialog.setContent(getString(R.string.delete_unbind_hint))
                        promptDialog.isShowCancel(true)
                        promptDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                            override fun onConfirm() {
                                //unbind
                                deleteDeviceBean = deviceBean
                                // Disconnect routing by type key: two keys go to CalvadexBLEProxy,
                                // four to DeviceManager; an unlisted key or a null bean
                                // disconnects nothing before the server delete.
                                when (deviceBean?.typeKey) {
                                    "SoofunBleBike_UART_V1" -> {
                                        CalvadexBLEProxy.disconnect(deviceBean!!.mac)
                                    }
                                    "SoofunEBike_Ble_V1" -> {
                                        DeviceManager.disconnect(deviceBean!!.mac)
                                    }
                                    "SoofunEBike_Circle_Ble_V1" -> {
                                        DeviceManager.disconnect(deviceBean!!.mac)
                                    }
                                    "SoofunEBike_V1" -> {
                                        DeviceManager.disconnect(deviceBean!!.mac)
                                    }
                                    "Cable_Lock_Ble_V1" -> {
                                        DeviceManager.disconnect(deviceBean!!.mac)
                                    }
                                    "SoofunBleBike_V1" -> {
                                        CalvadexBLEProxy.disconnect(deviceBean!!.mac)
                                    }
                                }
                                // A permissionType of "1" deletes the device itself, while any
                                // other value, null included, removes a share; both results land
                                // in resultObserver.
                                if ("1" == deviceBean?.permissionType) {
                                    //删除自己的车
                                    deviceViewModel.deleteDevice(deviceBean!!.id?:"")
                                } else {
                                    //删除他人分享车
                                    deviceViewModel.deleteOtherShare(deviceBean?.id?:"")
                                }
                            }

                            override fun onCancel() {

                            }
                        })
                        promptDialog.show()
                    }
                    2 -> {
                        val modifyNameDialog = ModifyNameDialog(this@VehicleSwitchingActivity)
                        modifyNameDialog.setTitle(getString(R.string.modify_vehicle_name))
                        modifyNameDialog.setContent(deviceBean?.name?:"")
                        modifyNameDialog.setOnConfirmListener(object : ModifyNameDialog.OnConfirmListener {
                            override fun onConfirm(content: String) {
                                // Only the MAC and the new name are given; the remaining
                                // parameters are empty strings.
                                deviceViewModel.modifyDeviceInfo(deviceBean?.mac?:"", content,"","","","","","","")
                            }

                            override fun onClose() {

                            }
                        })
                        modifyNameDialog.show()
                    }
                }
            }
        })
        cameraWindow.setContent1(getString(R.string.device_switch))
        cameraWindow.setContent2(getString(R.string.unbind))
        cameraWindow.setContent3(getString(R.string.edit_name))
        // Anchored to the swipe layout and shown at the bottom of the window.
        cameraWindow.showAtLocation(findViewById<SwipeRefreshLayout>(R.id.vehicle_swipe), Gravity.BOTTOM, 0, 0)
    }

    override fun initSubscribe() {

        // Null results are skipped; otherwise the spinner stops, and the error and success
        // branches are each handled if present.
        deviceViewModel.getNewDeviceListResult.observe(this, Observer { result ->
            result ?: return@Observer
            findViewById<SwipeRefreshLayout>(R.id.vehicle_swipe).isRefreshing = false
            result.error?.let {
                Kit.showErrorToast(it)
            }
            result.success?.let {
                handlerDevice(it)
            }
        })

        // A successful rename reloads the list so the new name shows.
        deviceViewModel.modifyDeviceInfoResult.observe(this, Observer { result ->
            result ?: return@Observer
            result.error?.let {
                Kit.showErrorToast(it)
            }
            result.success?.let {
                Kit.showSuccessToast(R.string.successfully_modified)
                isFinishRefreshDevice = true
                //刷新车辆列表
                initData()
            }
        })
        // Both delete paths share one observer, so their success handling is identical.
        deviceViewModel.deleteDeviceResult.observe(this, resultObserver)
        deviceViewModel.deleteOtherShareResult.observe(this, resultObserver)
    }

    /**
     * Initialised during construction as a property, so it already exists when initSubscribe
     * attaches it.
     */
    private val resultObserver = Observer<MyResult<Int>> { result ->
        if (result != null) {
            result.error?.let {
                Kit.showErrorToast(it)
            }
            result.success?.let {
                Kit.showSuccessToast(R.string.successfully_deleted)
                //删除当前选中的车辆，则再判断是否需要更新当前车辆数据
                var currentDevice = SpUtils.getStringNotSp("current_device")
                deleteDeviceBean?.let {
                    // Mirrors the disconnect routing in showSelectorPopup, removing the device
                    // from whichever manager owns that type key.
                    when (it.typeKey) {
                        "SoofunBleBike_UART_V1" -> {
                            CalvadexBLEProxy.delete(it.mac)

                        }
                        "SoofunEBike_Ble_V1" -> {
                            DeviceManager.delete(it.mac)
                        }
                        "SoofunEBike_Circle_Ble_V1" -> {
                            DeviceManager.delete(it.mac)
                        }
                        "SoofunEBike_V1" -> {
                            DeviceManager.delete(it.mac)
                        }
                        "Cable_Lock_Ble_V1" -> {
                            DeviceManager.delete(it.mac)
                        }
                        "SoofunBleBike_V1" -> {
                            CalvadexBLEProxy.delete(it.mac)
                        }
                    }

                    if (currentDevice == it.mac) {
                        // The event of type 42 is posted only when the deleted device was the
                        // current one.
                        BusUtils.post(CommonEvent(42,null))
                    }
                }
                // The reload lets handlerDevice choose a replacement current device if needed.
                isFinishRefreshDevice = true
                //刷新车辆列表
                initData()
            }
        }
    }

    private fun handlerDevice(deviceList: ArrayList<DeviceBean>) {
        // An empty list clears the current device.
        if (deviceList.isEmpty()) {
            SpUtils.putNotSp("current_device","")
            isFinishRefreshDevice = true
        } else {
            //存在相同的设备则不更换当前连接的设备
            var currentDevice = SpUtils.getStringNotSp("current_device")
            // Example: with current "X" and a list whose MACs are A and B, no match is found, so A
            // becomes current; an existing match leaves the choice untouched.
            val result = deviceList.any { it.mac == currentDevice }
            if (!result) {
                SpUtils.putNotSp("current_device",deviceList[0].mac)
                isFinishRefreshDevice = true
            }
        }

        // The adapter data is replaced first, because macList is rebuilt from adapter.data.
        adapter.setList(deviceList)

        macList.clear()
        adapter.data.forEach {
            // Duplicate MACs are added once.
            if (!macList.contains(it.mac)) {
                macList.add(it.mac)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The event is posted only if this visit changed the device list or the current device.
        if (isFinishRefreshDevice) {
            // The payload is a non-null string, so refresh() here ignores this event.
            val event = CommonEvent(8, "当前页面不刷新，不然会重复请求设备列表，其他界面不影响")
            BusUtils.post(event)
        }
    }

    @Subscribe
    fun refresh(event: CommonEvent) {
        // Reloads only for type 8 with a null object, which excludes the event this activity posts
        // itself.
        if (event.type == 8 && event.`object` == null) {
            initData()
        }
    }

}
