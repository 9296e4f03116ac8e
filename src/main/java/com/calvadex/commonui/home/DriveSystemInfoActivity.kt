/*
 * Shows a system-information screen for the one DeviceBean passed through the launching intent and
 * asks ScooterViewModel for that device's firmware details. The DeviceBean and DeviceViewModel are
 * handed to ScooterViewModel before any firmware request is made. If the device's mac is already
 * connected and has a session, firmware info is read live. Otherwise cached firmware info is
 * loaded, "is_unlock" is set to false, and a new connection is started.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils

import java.io.Serializable

class DriveSystemInfoActivity : BaseActivity() {

    /**
     * Stays null when the intent has no "deviceBean" extra, and initData then does nothing.
     */
    private var deviceBean: DeviceBean? = null
    private var connectType: Int = 0

    /**
     * Both view models are created lazily from the same factory, so no provider is built until
     * first use.
     */
    private val deviceViewModel: DeviceViewModel by lazy { ViewModelProvider(this, ViewModelFactory(this)).get(
        DeviceViewModel::class.java) }
    private val scooterViewModel: ScooterViewModel by lazy { ViewModelProvider(this, ViewModelFactory(this)).get(
        ScooterViewModel::class.java) }

    private var isMoveAlarm = false
    private var isRemoveAlarm = false
    private var isGroundAlarm = false
    //是否开启防盗模式
    private var isAntiTheftMode = false
    private var isModeOfTransport = false
    //是否开启骑行轨迹
    private var isRidingTrack = false
    //是否开启低电量提醒
    private var isLowBatteryAlarm = false
    //单位是否→ km/h
    private var isKmh = true

    override fun setLayoutViewId(): Int = R.layout.activity_drive_system_info

    override fun init() {
        // The nullable cast turns a missing extra into null rather than a cast failure.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        scooterViewModel.appContext = this
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this,false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.system_information)

    }


    override fun initData() {
        if(deviceBean != null) {
            scooterViewModel.deviceBean = deviceBean!!
            scooterViewModel.deviceViewModel = deviceViewModel
            // A null mac is checked as the empty string.
            if(DeviceManager.isConnect(deviceBean!!.mac?:"")) {
                // A connected device can still have no session, and in that case nothing is
                // fetched.
                var session = DeviceManager.getSession(deviceBean!!.mac)
                if (session != null) {
                    scooterViewModel.getFirmwareInfo(session)
                }
            } else {
                // Offline path: cached values fill the screen while a connection is started with
                // the mac, the password and the typeKey (empty when null).
                scooterViewModel.getFirmwareInfoCach()
                SpUtils.putSp("is_unlock", false)
                connectType = 1
                DeviceManager.connect(deviceBean!!.mac,deviceBean?.password,deviceBean?.typeKey?:"")
            }
        }

    }

    override fun initListener() {

    }

    companion object{
        fun start(context: Context,deviceBean: DeviceBean?){
            val starter = Intent(context,DriveSystemInfoActivity::class.java)
            // Stored under the same "deviceBean" key that init reads back.
            starter.putExtra("deviceBean",deviceBean as Serializable?)
            context.startActivity(starter)
        }
    }

}
