package com.calvadex.commonui.home

import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvadex.commonui.R
import com.calvadex.commonui.personal.VehicleMaintenanceActivity
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.OpenLocationUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.SpUtils
import com.google.android.material.appbar.AppBarLayout

class VehicleChildFragment1 : BaseFragment(), RealTimeProcess.RealtimeProcessListener {
    companion object

    var deviceBean: DeviceBean? = null
    private lateinit var remindAdapter: HomeRemindAdapter
    private var alarmReceiver: AlarmReceiver? = null
    private var logsProcess: RealTimeProcess? = null

    override fun initData() {
        // The fragment must be attached to an AppCompatActivity. A detached fragment throws on the
        // non-null assertion, and another host type throws on the cast.
        scooterViewModel.setAppContext(context!! as AppCompatActivity)
        naviMapViewModel.setAppContext(context!! as AppCompatActivity)
        logsProcess = RealTimeProcess(this)
        //初始化广播
        val filter = IntentFilter()
        // This custom action shares one receiver with the screen on, off and user-present
        // broadcasts.
        filter.addAction("location_alarm_action")
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        alarmReceiver = AlarmReceiver()
        context?.registerReceiver(alarmReceiver, filter)
    }

    override fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe).setOnRefreshListener(HomeRefreshListener)
        requireView().findViewById<AppBarLayout>(R.id.app_bar_layout)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.home_swipe).isEnabled = verticalOffset >= 0
            })
        requireView().findViewById<LinearLayout>(R.id.alarm_bell_layout).setOnClickListener {
            showAlarmBellDialog()
        }
        requireView().findViewById<ImageView>(R.id.vehicle_img).setOnClickListener {
            VehicleInfoActivity.start(context!!, deviceBean)
        }
        requireView().findViewById<LinearLayout>(R.id.connect_layout).setOnClickListener {
            bleConnectOrDisconnectEvents()
        }
        requireView().findViewById<LinearLayout>(R.id.more_layout).setOnClickListener {
            moreClick()
        }
        requireView().findViewById<LinearLayout>(R.id.light_layout).setOnClickListener(LightClickListener(this))
        requireView().findViewById<LinearLayout>(R.id.model_layout).setOnClickListener {
            setSportModel()
        }
        requireView().findViewById<LinearLayout>(R.id.unlock_layout).setOnClickListener {
            switchLock()
        }
        requireView().findViewById<LinearLayout>(R.id.standby_layout).setOnClickListener {
            switchMachine()
        }
        requireView().findViewById<ImageView>(R.id.share_img).setOnClickListener {
            // Sharing needs a non-null deviceBean, while the other screens here accept null.
            DeviceSharingActivity.start(context!!, deviceBean!!)
        }
        requireView().findViewById<LinearLayout>(R.id.gear_sub_layout).setOnClickListener(GearSubClickListener(this))
        requireView().findViewById<LinearLayout>(R.id.gear_add_layout).setOnClickListener(GearAddClickListener(this))
        requireView().findViewById<LinearLayout>(R.id.unfold_layout).setOnClickListener {
            rideDateUnfoldCLick()
        }
        requireView().findViewById<LinearLayout>(R.id.ranking_more_layout).setOnClickListener {
            RankingActivity.start(context!!, deviceBean)
        }
        requireView().findViewById<LinearLayout>(R.id.ranking_progress_layout).setOnClickListener {
            RecordActivity.start(context!!, deviceBean)
        }
        requireView().findViewById<ImageView>(R.id.msg_img).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.msg_img).setImageResource(R.drawable.msg_img)
            NewsActivity.start(context!!, deviceBean)
        }
        requireView().findViewById<ImageView>(R.id.remind_edit).setOnClickListener {
            if (!remindAdapter.data.isEmpty()) {
                // All items take the opposite of the first item's edit flag, so a mixed list is
                // brought to one state. An empty list leaves the button with no effect.
                val isEdit = remindAdapter.data[0].isEdit
                remindAdapter.data.forEach {
                    it.isEdit = !isEdit
                }
                remindAdapter.notifyDataSetChanged()
            }
        }
        remindAdapter.addChildClickViewIds(R.id.delete_img, R.id.click_tv)
        remindAdapter.setOnItemChildClickListener(RemindChildClickListener(this))
        remindAdapter.setOnItemClickListener { _, view, position ->
            try {
                val bean = remindAdapter.getItem(position)
                // Only types "1" and "4" open a screen; any other type is ignored. Any exception
                // from the item lookup or from starting the screen is logged, and the click does
                // nothing.
                when (bean.type) {
                    "1" -> {
                        PowerDetailsActivity.start(
                            context!!,
                            deviceBean,
                            requireView().findViewById<TextView>(R.id.power_tv).text.toString(),
                            requireView().findViewById<TextView>(R.id.recharge_mileage_tv).text.toString()
                        )
                    }
                    "4" -> {
                        VehicleMaintenanceActivity.start(activity!!)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    private fun checkDeleteRemindFirmwareUpgradeHint() {
        for (bean in remindAdapter.data) {
            // Only the first type "2" reminder is deleted. A null lockId or type is sent as an
            // empty string.
            if (bean.type == "2") {
                deviceViewModel.deleteRemind(
                    bean.lockId ?: "",
                    bean.type ?: ""
                )
                break
            }
        }
    }

    private fun moreClick() {
        // With location off, the click returns without doing anything. Type keys not listed also
        // open nothing.
        if (!OpenLocationUtils.isOpenLocation(context!!)) return
        deviceBean?.let {
            when (it.typeKey) {
                "SoofunEBike_Ble_V1", "SoofunEBike_Circle_Ble_V1", "SoofunEBike_V1" -> {
                    DeviceSettingActivity.start(context!!, it)
                }
                "SoofunBleBike_V1" -> {
                    DeviceNewSettingActivity.start(context!!, it)
                }
            }
        }
    }

    private fun rideDateUnfoldCLick() {
        // Only GONE counts as collapsed, so an INVISIBLE layout is treated as expanded and gets
        // hidden.
        if (requireView().findViewById<LinearLayout>(R.id.unfold_data_layout).visibility == View.GONE) {
            requireView().findViewById<LinearLayout>(R.id.unfold_data_layout).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.unfold_img).setImageResource(R.drawable.pack_up)
        } else {
            requireView().findViewById<LinearLayout>(R.id.unfold_data_layout).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.unfold_img).setImageResource(R.drawable.unfold)
        }
    }


    private fun connectBle(isShow: Boolean) {
        if (!OpenLocationUtils.isOpenLocation(context!!)) return
        deviceBean?.let {
            // The flag is stored before the connected check, so it is updated even when no new
            // connection is made. The returns below leave connectBle itself, not just this block.
            SpUtils.putSp("is_unlock", isShow)
            when (it.typeKey) {
                "Cable_Lock_Ble_V1" -> {
                    // An existing connection is reused rather than restarted.
                    if (DeviceManager.isConnect(it.mac)) {
                        return
                    }
                    //自动连接
                    DeviceManager.connect(it.mac, it.password, it.typeKey ?: "")
                }
                "SoofunBleBike_V1" -> {
                    //自动连接
                    if (CalvadexBLEProxy.isConnect(it.mac)) {
                        return
                    }
                    // This type passes 200 as the second argument, while the UART variant below
                    // passes 23.
                    CalvadexBLEProxy.connect(it.mac, 200)

                }
                "SoofunBleBike_UART_V1" -> {
                    //自动连接
                    if (CalvadexBLEProxy.isConnect(it.mac)) {
                        return
                    }
                    CalvadexBLEProxy.connect(it.mac, 23)

                }

                "SoofunEBike_Ble_V1" -> {
                    if (DeviceManager.isConnect(it.mac)) {
                        return
                    }
                    //自动连接
                    DeviceManager.connect(it.mac, it.password, it.typeKey ?: "")
                }

                "SoofunEBike_V1" -> {
                    if (DeviceManager.isConnect(it.mac)) {
                        return
                    }
                    //自动连接
                    DeviceManager.connect(it.mac, it.password, it.typeKey ?: "")
                }

                "SoofunEBike_Circle_Ble_V1" -> {
                    if (DeviceManager.isConnect(it.mac)) {
                        return
                    }
                    //自动连接
                    DeviceManager.connect(it.mac, it.password, it.typeKey ?: "")
                }
            }
        }
    }

    //设置灯光
    fun setLight(lightStatus: Boolean) {
        this.deviceBean?.let {
            when (it.typeKey) {
                "SoofunEBike_Circle_Ble_V1" -> {
                    setScooterConfig(
                        if (lightStatus) 1 else 2,
                        0,
                        0
                    )
                }
                "SoofunBleBike_V1" -> {
                    // When the bike is not connected, the command is dropped without any feedback.
                    if (CalvadexBLEProxy.isConnect(this.deviceBean?.mac ?: "")) {
                        CalvadexBLEProxy.sendCmd(
                            163,
                            if (lightStatus) 0 else 1
                        )
                    }
                }
                "SoofunBleBike_UART_V1" -> {
                    if (CalvadexBLEProxy.isConnect(this.deviceBean?.mac ?: "")) {
                        CalvadexBLEProxy.sendUartCmd(
                            163,
                            if (lightStatus) 0 else 1
                        )
                    }
                }
                "SoofunEBike_Ble_V1" -> {
                    setScooterConfig(
                        if (lightStatus) 1 else 2,
                        0,
                        0
                    )
                }
                "SoofunEBike_V1" -> {
                    setScooterConfig(
                        if (lightStatus) 1 else 2,
                        0,
                        0
                    )
                }
            }
        }
    }



}
