/*
 * Opens the vehicle self-inspection screen for one device: start puts a DeviceBean into the intent
 * under the "deviceBean" key, init reads it back into a field, and initView shows the base title
 * bar with the screen title.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.bean.DeviceBean
import java.io.Serializable

class VehicleSelfInspectionActivity : BaseActivity() {

    private var deviceBean: DeviceBean? = null
    override fun setLayoutViewId(): Int {
        return R.layout.activity_vehicle_self_inspection
    }

    override fun init() {
        // The key must match the one start writes, and the field stays null when start was given a
        // null device.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.vehicle_self_inspection)
    }

    override fun initData() {
    }

    override fun initListener() {
    }

    override fun initSubscribe() {
    }

    companion object {
        private val TAG = VehicleSelfInspectionActivity::class.java.simpleName
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, VehicleSelfInspectionActivity::class.java)
            // The cast picks the Serializable overload of putExtra for the device.
            intent.putExtra("deviceBean", deviceBean as Serializable?)
            context.startActivity(intent)
        }
    }
}
