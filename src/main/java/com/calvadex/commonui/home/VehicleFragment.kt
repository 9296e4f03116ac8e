/*
 * Runs the vehicle home screen. It embeds a child screen in the container, then asks the view
 * models for user info, a config key and the device list. Results come back through LiveData
 * observers set up in initSubscribe: config results decrypt credentials into static fields, user
 * results store the alarm and notice flags and fill the header, and device results go to
 * handlerDevice. handlerDevice picks the current device, switches between the empty layout and the
 * container, and posts a sticky DeviceListEvent that this fragment also handles to show the device
 * name. Bus registration in initView is paired with unregistering in onDestroy.
 */
package com.calvadex.commonui.home

import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.personal.PersonalActivity
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceListEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.DeviceListResult
import com.calvadex.commonutils.utils.AESUtil
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Configuration
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.utils.MapUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.fragment_vehicle.*
import org.greenrobot.eventbus.Subscribe

class VehicleFragment : BaseFragment() {

    companion object {
        private const val TAG = "VehicleFragment"
    }

    /**
     * Set only by handlerDevice and read by updateUI to choose which layout is visible.
     */
    private var isHaveDevice = false
    /**
     * Scoped to this fragment. The first access uses context!!, so it must happen while the
     * fragment is attached, as it does in initView.
     */
    private val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(
            this, ViewModelFactory(context!!)
        ).get(DeviceViewModel::class.java)
    }

    private val personalViewModel: PersonalViewModel by lazy {
        ViewModelProvider(
            this, ViewModelFactory(context!!)
        ).get(PersonalViewModel::class.java)
    }

    /**
     * Both lists are emptied at the start of each handlerDevice run, so nothing from a previous
     * device list carries over.
     */
    private val macList = ArrayList<String>()
    private val imeiList = ArrayList<String>()

    override fun setLayoutViewId(): Int {
        return R.layout.fragment_vehicle
    }

    override fun initView() {
        // deviceList is a sticky subscriber, so registering here also delivers the last posted
        // DeviceListEvent, if there is one, right away.
        BusUtils.register(this)
        PublicUtils.setStatusBarView(
            activity!!, vehicle_status_bar_view
        )
        // 设置字体
        PublicUtils.setFont(context!!, speed_tv, "Number")
        personalViewModel.languageSwitch(PublicUtils.getCurrentLanguage())
        // 获取用户信息
        personalViewModel.getUserInfo(false)
        // 获取appKey和文件上传令牌
        deviceViewModel.getConfigKey("1")
        initFragment()
    }

    /**
     * Looks the child up by tag first, so a child already held by childFragmentManager is shown
     * again instead of a second copy being added.
     */
    private fun initFragment() {
        var fragment =
            childFragmentManager.findFragmentByTag("VehicleChildFragment1")
        if (fragment == null) fragment = VehicleChildFragment1()
        val fragmentTransaction = childFragmentManager.beginTransaction()
        if (!fragment.isAdded) {
            fragmentTransaction.add(
                R.id.vehicle_container, fragment, "VehicleChildFragment1"
            )
        } else {
            fragmentTransaction.show(fragment)
        }
        fragmentTransaction.commit()

    }


    /**
     * Also run by pull-to-refresh and by CommonEvent type 8. The result arrives through
     * getNewDeviceListResult.
     */
    override fun initData() {
        deviceViewModel.getNewDeviceList(activity!!, true)
    }

    override fun initListener() {
        // The spinner started here is stopped by the device list observer.
        no_device_swipe.setOnRefreshListener {
            initData()
        }
        btn_go.setOnClickListener {
            VehicleSwitchingActivity.start(context!!)
        }
        switch_device.setOnClickListener {
            VehicleSwitchingActivity.start(context!!)
        }
        user_avatar_img.setOnClickListener {
            PersonalActivity.start(activity!!)
        }
    }

    override fun initSubscribe() {
        deviceViewModel.getConfigKeyResult.observe(this, {
            it?.let {
                // error and success are checked separately, so a result carrying both shows the
                // toast and still applies the data.
                it.error?.let { it1 ->
                    Kit.showErrorToast(it1.toInt())
                }
                // Each block that is present overwrites process-wide static keys, and a missing
                // block leaves the earlier values in place. Null fields are passed as an empty
                // string rather than skipped.
                it.success?.let { data ->
                    data.ali?.let { ali ->
                        Configuration.OSS_ACCESS_KEY_ID =
                            AESUtil.aesDecrypt(ali.aliOSSKeyID ?: "", AESUtil.PHONE_KEY)
                        Configuration.OSS_ACCESS_KEY_SECRET =
                            AESUtil.aesDecrypt(ali.aliOSSKeySecret ?: "", AESUtil.PHONE_KEY)
                    }
                    // Two credential pairs are decrypted from the same block: the plain fields and
                    // the _CN fields.
                    data.s3?.let { s3 ->
                        Configuration.S3_ACCESS_KEY =
                            AESUtil.aesDecrypt(s3.keyid ?: "", AESUtil.PHONE_KEY)
                        Configuration.S3_SECRET_KEY =
                            AESUtil.aesDecrypt(s3.keysecret ?: "", AESUtil.PHONE_KEY)
                        Configuration.S3_ACCESS_KEY_CN =
                            AESUtil.aesDecrypt(s3.keyid_CN ?: "", AESUtil.PHONE_KEY)
                        Configuration.S3_SECRET_KEY_CN =
                            AESUtil.aesDecrypt(s3.keysecret_CN ?: "", AESUtil.PHONE_KEY)
                    }

                    data.map?.let { map ->
                        MapUtils.MAP_KEY = AESUtil.aesDecrypt(map.googleMapsAPIKey ?: "", AESUtil.PHONE_KEY)
                        MapUtils.STATIC_MAP_KEY = (
                            AESUtil.aesDecrypt(
                                map.googleStaticMapsAPIKey ?: "", AESUtil.PHONE_KEY
                            )
                        )
                    }
                }
            }
        })

        personalViewModel.getUserInfoResult.observe(this, {
            it?.let {
                it.error?.let { it1 ->
                    Kit.showErrorToast(it1.toInt())
                }
                // Each flag is true only when the switch is non-null, non-empty and not "0". For
                // example, "1" gives true, while "0", "" and null all give false.
                it.success?.let { data ->
                    SpUtils.putNotSp(
                        "is_alarm",
                             data.lockPoliceSwitch?.isNotEmpty() == true && "0" != data.lockPoliceSwitch
                    )
                    SpUtils.putNotSp(
                        "is_low_power",
                              data.lowBatterySwitch?.isNotEmpty() == true && "0" != data.lowBatterySwitch
                    )
                    SpUtils.putNotSp(
                        "is_fence",
                             data.enclosurePoliceSwitch?.isNotEmpty() == true && "0" != data.enclosurePoliceSwitch
                    )
                    SpUtils.putNotSp(
                        "is_push",
                            data.appNoticeSwitch?.isNotEmpty() == true && "0" != data.appNoticeSwitch
                    )
                    SpUtils.putNotSp(
                        "is_sms",
                              data.smsNoticeSwitch?.isNotEmpty() == true && "0" != data.smsNoticeSwitch
                    )

                    SpUtils.putNotSp(
                        "is_mail",
                         data.emailNoticeSwitch?.isNotEmpty() == true && "0" != data.emailNoticeSwitch
                    )
                    // The nickname falls back to an empty string, and the avatar uses
                    // DeviceManager.getDefaultHead() as the load source, placeholder and error
                    // image.
                    username_tv.text = data.nickname ?: ""
                    val glideOptions =
                        RequestOptions().circleCrop().placeholder(DeviceManager.getDefaultHead())
                            .error(DeviceManager.getDefaultHead())
                    Glide.with(this@VehicleFragment)
                        .load(if (!TextUtils.isEmpty(data.avatar)) data.avatar else DeviceManager.getDefaultHead())
                        .apply(glideOptions)
                        .into(user_avatar_img)
                }
            }
        })
        deviceViewModel.getNewDeviceListResult.observe(this, {
            it?.let {
                // Stopped for any non-null result, before the error and success are looked at, so
                // a failed load does not leave the spinner running.
                no_device_swipe.isRefreshing = false
                it.error?.let { it1 ->
                    Kit.showErrorToast(it1.toInt())
                }
                it.success?.let { it1 ->
                    handlerDevice(it1)
                }
            }
        })
    }

    /**
     * 处理已获取的设备列表
     */
    private fun handlerDevice(deviceList: ArrayList<DeviceBean>) {
        macList.clear()
        imeiList.clear()
        // Called with the full list before the empty check.
        getExistedDevice(deviceList)
        // For an empty list, the stored current device is cleared and a sticky event with a null
        // object is posted. The deviceList handler ignores that event, so the name set here stays.
        if (deviceList.isEmpty()) {
            isHaveDevice = false
            updateUI()
            SpUtils.putNotSp("current_device", "")
            device_name_tv.text = "Velora eBike"
            BusUtils.postSticky(DeviceListEvent(0, null))
            return
        } else {
            isHaveDevice = true
            updateUI()
            var currentDeviceBean: DeviceBean? = null
            // The current device is the one whose mac matches the stored value, and the last match
            // wins because forEach does not stop early. With [A(mac1), B(mac2)], stored mac2 picks
            // B, while a stored mac9 or none picks A.
            val mac = SpUtils.getStringNotSp("current_device")
            if (TextUtils.isEmpty(mac)) {
                currentDeviceBean = deviceList[0]
            } else {
                deviceList.forEach { deviceBean ->
                    if (deviceBean.mac == mac) {
                        currentDeviceBean = deviceBean
                    }
                }
                if (currentDeviceBean == null) {
                    currentDeviceBean = deviceList[0]
                }
            }
            // The !! holds because this branch runs only for a non-empty list, and either a match
            // or deviceList[0] has been assigned.
            val deviceListResult = DeviceListResult(currentDeviceBean!!, deviceList)
            // Posted sticky so that subscribers registering later still get the latest list and
            // current device.
            BusUtils.postSticky(DeviceListEvent(0, deviceListResult))
        }

    }


    /**
     * 更新UI
     */
    private fun updateUI() {
        if (isHaveDevice) {
            no_device_layout.visibility = View.GONE
            vehicle_container.visibility = View.VISIBLE
        } else {
            no_device_layout.visibility = View.VISIBLE
            vehicle_container.visibility = View.GONE
            // Posted every time the no-device state is applied, including on each refresh that
            // finds no devices.
            BusUtils.post(CommonEvent(35, null))
        }
    }

    @Subscribe(sticky = true)
    fun deviceList(event: DeviceListEvent) {
        // Only type 0 events that carry an object update the name. The empty-list event posted by
        // handlerDevice carries null and is ignored.
        if (event.type == 0) {
            if (event.`object` != null) {
                val result = event.`object` as DeviceListResult
                device_name_tv.text = result.currentDeviceBean.name ?: "Velora eBike"
            }
        }
    }

    @Subscribe
    fun refresh(event: CommonEvent) {
        // Type 2 fetches user info again and type 8 fetches the device list again. Other types are
        // ignored.
        when (event.type) {
            2 -> {
                // 获取用户信息
                personalViewModel.getUserInfo(false)
            }
            8 -> {
                initData()
            }
        }
    }

    private fun getExistedDevice(deviceList: ArrayList<DeviceBean>) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration from initView so the bus stops delivering events to this
        // destroyed fragment.
        BusUtils.unregister(this)
    }

}
