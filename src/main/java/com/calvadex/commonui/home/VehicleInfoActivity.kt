/*
 * Shows one vehicle's details: its name and icon and, for three specific type keys, its model,
 * wheel diameter and tire circumference. The DeviceBean arrives as an intent extra in init, and
 * initData hands it to ScooterViewModel along with DeviceViewModel. For a connected vehicle it
 * reads three values from the meter; otherwise it loads cached firmware info and starts a
 * connection. LiveData observers registered in initSubscribe write each result into the text
 * views. A successful rename posts CommonEvent type 8, which refreshData turns into a getInfoByMac
 * request whose result replaces deviceBean and redraws the header through setData.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.personal.ModifyAvatarActivity
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.ModifyDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soltavex.support.ble.utils.BufferConverter2

import java.io.Serializable

import org.greenrobot.eventbus.Subscribe

class VehicleInfoActivity : BaseActivity() {

    companion object {
        private const val TAG = "VehicleInfoActivity"

        /**
         * The bean travels as a Serializable extra under the key "deviceBean", the same key init
         * reads. A null bean is allowed: initData then does nothing, and setData shows an empty
         * name and the default icon.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, VehicleInfoActivity::class.java)
            intent.putExtra("deviceBean", deviceBean as Serializable?)
            context.startActivity(intent)
        }
    }

    /**
     * Set from the intent in init, then replaced whenever getInfoResult delivers a fresh bean.
     */
    var deviceBean: DeviceBean? = null
    /**
     * Shared with scooterViewModel in initData, so both view models use this same instance.
     */
    internal val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java)
    }
    private val scooterViewModel: ScooterViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this)
        )[ScooterViewModel::class.java]
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_vehicle_info
    }

    override fun init() {
        // Yields null when the extra is absent, which every later use handles through safe calls
        // or the null check in initData.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        scooterViewModel.appContext = this
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.scooter_information)
        setData()
    }

    private fun setData() {
        findViewById<TextView>(R.id.vehicle_name_tv).text = deviceBean?.name ?: ""
        val options = RequestOptions()
            .placeholder(R.drawable.default_device_press)
            .error(R.drawable.default_device_press)
        // A null or empty icon loads the drawable resource id; any other value is loaded as a
        // string. The placeholder and error options show the same drawable while loading and when
        // loading fails.
        Glide.with(this).load(
            if (TextUtils.isEmpty(deviceBean?.icon)) {
                R.drawable.default_device_press
            } else {
                deviceBean?.icon ?: ""
            }
        ).apply(options).into(findViewById<ImageView>(R.id.iv_vehicle))
        // The unit suffixes are fixed here: diameter in inches, circumference in millimetres.
        findViewById<TextView>(R.id.wheel_diameter_des_tv).text =
            getString(R.string.wheel_diameter) + "(inch)"
        findViewById<TextView>(R.id.circumference_des_tv).text =
            getString(R.string.circumference) + "(mm)"
    }

    override fun initData() {
        if (null != deviceBean) {
            scooterViewModel.deviceBean = deviceBean!!
            scooterViewModel.deviceViewModel = deviceViewModel
            // Only these three type keys keep the model, diameter and circumference rows. Any
            // other key, including a null typeKey, hides all six views: the three rows and their
            // three separators.
            if (deviceBean?.typeKey != "SoofunEBike_V1"
                && deviceBean?.typeKey != "SoofunEBike_Ble_V1"
                && deviceBean?.typeKey != "SoofunEBike_Circle_Ble_V1"
            ) {
                findViewById<LinearLayout>(R.id.vehicle_model_layout).visibility = View.GONE
                findViewById<View>(R.id.vehicle_model_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.wheel_diameter_adjustment_layout).visibility =
                    View.GONE
                findViewById<View>(R.id.wheel_diameter_adjustment_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.modify_circumference_layout).visibility = View.GONE
                findViewById<View>(R.id.modify_circumference_view).visibility = View.GONE
            } else {
                // A null mac is checked as "" here, while getSession below receives the mac as it
                // is.
                if (DeviceManager.isConnect(deviceBean!!.mac ?: "")) {
                    val session = DeviceManager.getSession(deviceBean!!.mac)
                    if (null != session) {
                        // Read vehicle model, wheel diameter and tire circumference from the meter
                        scooterViewModel.readDataFromMeter(
                            session,
                            168,
                            48,
                            24
                        )
                        // The second argument of each call, 48, 186 and 188, is the cmd value that
                        // readDataResult switches on to place the reply.
                        scooterViewModel.readDataFromMeter(
                            session,
                            163,
                            186,
                            2
                        )
                        scooterViewModel.readDataFromMeter(
                            session,
                            163,
                            188,
                            2
                        )
                    }

                } else {
                    // When not connected, the rows are filled from cached firmware info through
                    // getScooterFirmwareResult. The "is_unlock" preference is reset to false, and
                    // a connection is started with the bean's mac, password and typeKey, with a
                    // null typeKey passed as "".
                    scooterViewModel.getFirmwareInfoCach()
                    SpUtils.putSp("is_unlock", false)
                    DeviceManager.connect(
                        deviceBean!!.mac,
                        deviceBean!!.password,
                        deviceBean!!.typeKey ?: ""
                    )
                }
            }
        }

    }

    override fun initSubscribe() {
        // Errors and successes are handled independently, so a result may both toast and update
        // views. Only entries of type 0 (model) and type 3 (controller values) are shown; all
        // other types are ignored.
        scooterViewModel.getScooterFirmwareResult.observe(this, {
            it?.let { result ->
                result.error?.let { le -> Kit.showErrorToast(le) }
                result.success?.let { success ->
                    for (info in success) {
                        when (info.type) {
                            0 -> {
                                val id = info.bfIotConfigInfo?.model ?: ""
                                findViewById<TextView>(R.id.tv_vehicle_id).text = id
                            }
                            3 -> {
                                val circumferenc = info.bfControllerInfo?.wheelDiameter ?: 0
                                // Worked example: a wheelDiameter of 7000 gives 700, which is over
                                // 100, so the view shows "700 C". A value of 260 gives 26, so the
                                // view shows 260 × 0.1, about 26.0. A missing controller info
                                // gives 0, which shows 0.0.
                                val diameter = (circumferenc / 10).toInt()
                                findViewById<TextView>(R.id.wheel_diameter_tv).text =
                                    if (diameter > 100) {
                                        "$diameter C"
                                    } else {
                                        (PublicUtils.toDouble(
                                            circumferenc.toString()
                                        ) * 0.1).toString()
                                    }
                                // A missing controller info shows "0".
                                findViewById<TextView>(R.id.circumference_tv).text =
                                    (info.bfControllerInfo?.tireCircumference ?: 0).toString()

                            }
                        }

                    }
                }
            }
        })
        // Dispatches on the cmd echoed in the reply; a cmd other than 48, 186 or 188 is ignored.
        scooterViewModel.readDataResult.observe(this, {
            it?.let { result ->
                result.error?.let { le -> Kit.showErrorToast(le) }
                result.success?.let { success ->
                    when (success.cmd) {
                        48 -> {
                            val id =
                                BufferConverter2(success.data).getAsciiString(24)
                            findViewById<TextView>(R.id.tv_vehicle_id).text = id ?: ""
                        }
                        186 -> {
                            // The reply's unsigned 16-bit value is formatted with the same rule as
                            // the firmware path: 7000 shows "700 C", and 260 shows about 26.0.
                            val circumferenc = BufferConverter2(success.data).u16.toInt()
                            val diameter = (circumferenc / 10).toInt()
                            findViewById<TextView>(R.id.wheel_diameter_tv).text =
                                if (diameter > 100) {
                                    "$diameter C"
                                } else {
                                    (PublicUtils.toDouble(circumferenc.toString()) * 0.1).toString()
                                }
                        }
                        188 -> {
                            val circumferenc = BufferConverter2(success.data).u16.toInt()
                            // The raw unsigned 16-bit value is shown unchanged beside the "(mm)"
                            // label.
                            findViewById<TextView>(R.id.circumference_tv).text =
                                circumferenc.toString()
                        }
                    }
                }
            }
        })
        // On success, the activity toasts and then posts CommonEvent type 8, the type refreshData
        // reacts to, so the device info is fetched again.
        deviceViewModel.modifyDeviceInfoResult.observe(this, {
            it?.let { result ->
                result.error?.let { le -> Kit.showErrorToast(le) }
                result.success?.let {
                    Kit.showSuccessToast(R.string.successfully_modified)
                    BusUtils.post(CommonEvent(8, null))
                }
            }
        })
        // The fetched bean replaces deviceBean and setData redraws the name and icon. The diameter
        // and model rows are not touched here.
        deviceViewModel.getInfoResult.observe(this, {
            it?.let { result ->
                result.error?.let { le -> Kit.showErrorToast(le) }
                result.success?.let { deviceBean ->
                    this.deviceBean = deviceBean
                    setData()
                }
            }
        })
    }

    override fun initListener() {
        // The dialog is prefilled with the current name. On confirm, the name view updates at
        // once, before the server answers, and modifyDeviceInfo receives the mac and the new name,
        // with every other field as an empty string.
        findViewById<LinearLayout>(R.id.modify_vehicle_name_layout).setOnClickListener {
            val dialog = ModifyDialog(this)
            dialog.setTitleTv(getString(R.string.modify_vehicle_name))
            dialog.setHint(getString(R.string.enter_vehicle_name))
            dialog.setOnConfirmListener(object : ModifyDialog.OnConfirmListener {
                override fun onConfirm(content: String) {
                    findViewById<TextView>(R.id.vehicle_name_tv).text =
                        content
                    deviceViewModel.modifyDeviceInfo(
                        deviceBean?.mac ?: "",
                        content,
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        ""
                    )
                }

                override fun onClose() {
                }
            })
            // The content is set after the listener is attached and before the dialog is shown.
            dialog.setContentTv(deviceBean?.name ?: "")
            dialog.show()
        }
        findViewById<LinearLayout>(R.id.bluetooth_name_layout).setOnClickListener {

        }
        findViewById<LinearLayout>(R.id.iv_vehicle_layout).setOnClickListener {
            // Passes the current icon (or ""), the constant 2 and the mac (or "").
            ModifyAvatarActivity.start(
                this,
                deviceBean?.icon ?: "", 2, deviceBean?.mac ?: ""
            )
        }
    }

    private fun getDeviceInfo() {
        // The lookup uses deviceBean.mac. When there is no mac, no request is made.
        val deviceId = deviceBean?.mac ?: ""
        if (TextUtils.isEmpty(deviceId)) {
            return
        }
        deviceViewModel.getInfoByMac(false, deviceId)
    }

    @Subscribe
    fun refreshData(event: CommonEvent) {
        // Every other event type is ignored. Type 8 is posted by the modifyDeviceInfoResult
        // observer and may also come from other posters of CommonEvent.
        if (event.type == 8) {
            getDeviceInfo()
        }
    }
}
