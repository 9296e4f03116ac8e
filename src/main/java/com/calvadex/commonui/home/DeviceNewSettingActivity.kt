/*
 * Settings screen for one device: it takes a DeviceBean from the launching Intent, shows the
 * device name and opens the CAN, system message and OTA screens for the same bean. Renaming goes
 * through a ModifyDialog. The confirmed text goes to DeviceViewModel.modifyDeviceInfo, and the
 * outcome comes back on modifyDeviceInfoResult, which shows a toast and posts a bus event.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.ModifyDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit

class DeviceNewSettingActivity : BaseActivity() {

    private val deviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))[DeviceViewModel::class.java]
    }

    private val scooterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))[ScooterViewModel::class.java]
    }

    companion object {
        private const val TAG = "DeviceNewSettingActivity"
        /**
         * The bean may be null; it is stored under the "deviceBean" key, which init reads back, so
         * both keys must stay the same.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val starter = Intent(context, DeviceNewSettingActivity::class.java)
            starter.putExtra("deviceBean", deviceBean)
            context.startActivity(starter)
        }
    }

    private var deviceBean: DeviceBean? = null

    override fun setLayoutViewId(): Int {
        return R.layout.activity_device_new_setting
    }

    override fun init() {
        // The cast is to a nullable type, so a missing extra leaves deviceBean null and the screen
        // shows an empty name.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        scooterViewModel.appContext = this
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.set_up)
        findViewById<TextView>(R.id.vehicle_name_tv).text = deviceBean?.name ?: ""
    }

    override fun initData() {

    }

    override fun initListener() {
        findViewById<ImageView>(R.id.level_display_switch).setOnClickListener {

        }
        findViewById<ImageView>(R.id.a_check_img).setOnClickListener {

        }
        findViewById<ImageView>(R.id.p_check_img).setOnClickListener {

        }

        findViewById<LinearLayout>(R.id.modify_vehicle_name_layout).setOnClickListener {
            val dialog = ModifyDialog(this)
            dialog.setOnConfirmListener(object : ModifyDialog.OnConfirmListener {
                override fun onConfirm(content: String) {
                    findViewById<TextView>(R.id.vehicle_name_tv).text = content
                    // The label is updated before the request result is known. With no bean the
                    // MAC is sent as an empty string; every field after the name is passed as an
                    // empty string.
                    deviceViewModel.modifyDeviceInfo(deviceBean?.mac ?: "", content, "", "", "", "", "", "", "")
                }

                override fun onClose() {

                }
            })
            // The dialog is filled from the bean's name, not the label, and a confirmed rename
            // does not change deviceBean.
            dialog.setContentTv(deviceBean?.name ?: "")
            dialog.show()
        }

        findViewById<LinearLayout>(R.id.can_layout).setOnClickListener {
            CanActivity.start(this, deviceBean)
        }

        findViewById<LinearLayout>(R.id.system_message_layout).setOnClickListener {
            SystemMessageActivity.start(this, deviceBean)
        }

        findViewById<LinearLayout>(R.id.ota_layout).setOnClickListener {
            OtaActivity.start(this, deviceBean)
        }
    }

    override fun initSubscribe() {
        // The observer follows this activity's lifecycle. Error and success are checked
        // separately, so a result carrying both would show both toasts.
        deviceViewModel.modifyDeviceInfoResult.observe(this) {
            it?.let {
                it.error?.let { it1 -> Kit.showErrorToast(it1) }
                it.success?.let {
                    Kit.showSuccessToast(R.string.successfully_modified)
                    BusUtils.post(CommonEvent(8, null))
                }
            }
        }
    }
}
