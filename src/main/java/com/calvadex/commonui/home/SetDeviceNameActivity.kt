/*
 * Screen for naming a device. start puts the device bean plus lock type, lock color and parent id
 * into the intent, and init reads them back under the same keys. Tapping the save menu sends the
 * trimmed name through the view model's modifyDeviceInfo. The observer on modifyDeviceInfoResult
 * shows a toast on error, and on success posts two bus events and closes the screen.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit

/**
 * 设置车辆名字
 */
class SetDeviceNameActivity : BaseActivity() {
    /**
     * Created on first use with a factory built from this activity; ViewModelProvider keeps the
     * same instance across configuration changes.
     */
    private val vehicleViewModel: DeviceViewModel by lazy { ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java) }
    private var deviceBean: DeviceBean? = null
    private var lockType = ""
    private var lockColor = ""
    private var parentId = ""
    override fun setLayoutViewId(): Int {
        return R.layout.activity_set_device_name
    }

    override fun init() {
        // A missing string extra becomes an empty string; a missing deviceBean stays null.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        lockType = intent.getStringExtra("lockType") ?: ""
        lockColor = intent.getStringExtra("lockColor") ?: ""
        parentId = intent.getStringExtra("parentId") ?: ""
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        menuTv.visibility = View.VISIBLE
        menuTv.text = getString(R.string.save)
    }

    override fun initData() {
        // The title and icon are only set when a device was passed in; with a null bean the
        // layout's defaults stay.
        if (deviceBean != null) {
            titleTv.text = getString(R.string.please_name_the_device)
            // A null typeKey is passed as an empty string.
            val deviceImgId = DeviceManager.getDeviceIcon(deviceBean?.typeKey ?: "")
            findViewById<ImageView>(R.id.device_img)
                    .setImageResource(deviceImgId)
        }
    }

    override fun initListener() {
        menuTv.setOnClickListener {
            // The name is trimmed first, so input made only of spaces counts as empty, shows the
            // hint toast and sends nothing.
            val content = findViewById<EditText>(R.id.device_name_edit).text.toString().trim()
            if (TextUtils.isEmpty(content)) {
                Kit.showErrorToast(R.string.vehicle_input_name_hint)
                return@setOnClickListener
            }
            // Without a device the mac is sent as an empty string, and the last four arguments are
            // always empty strings.
            vehicleViewModel.modifyDeviceInfo(deviceBean?.mac ?: "", content, lockType, lockColor, parentId, "", "", "", "")

        }
        findViewById<ImageView>(R.id.clear_btn).setOnClickListener {
            findViewById<EditText>(R.id.device_name_edit).setText("")
        }
    }

    override fun initSubscribe() {
        // The result is checked for null first; error and success are each checked on their own,
        // so a result holding both runs both branches.
        vehicleViewModel.modifyDeviceInfoResult.observe(this, Observer<MyResult<Int?>?> { result ->
            if (result == null) return@Observer
            result.error?.let {
                Kit.showErrorToast(it)
            }
            result.success?.let {
                // CommonEvent codes 1 and then 8 are posted with no payload before the screen
                // finishes.
                BusUtils.post(CommonEvent(1, null))
                BusUtils.post(CommonEvent(8, null))
                finish()
            }
        })
    }

    companion object {
        private const val TAG = "SetDeviceNameActivity"

        /**
         * 启动到SetDeviceNameActivity 并携带参数
         * @param context
         * @param deviceBean
         * @param lockType
         * @param lockColor
         * @param parentId
         */
        fun start(context: Context, deviceBean: DeviceBean?, lockType: String, lockColor: String, parentId: String) {
            // Inside run, this is the new intent, and that intent is the one passed to
            // startActivity.
            Intent(context, SetDeviceNameActivity::class.java).run {
                putExtra("deviceBean", deviceBean)
                putExtra("lockType", lockType)
                putExtra("lockColor", lockColor)
                putExtra("parentId", parentId)
                context.startActivity(this)
            }
        }
    }
}
