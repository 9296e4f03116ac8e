/*
 * Shows notification switches for the user's account and device, keeping each switch's on/off
 * state in SpUtils under keys such as "is_alarm". The user-info reply writes those keys from the
 * server's switch fields, and initData then redraws the icons from them. A tap sends the inverse
 * of the stored flag, then flips the flag and icon at once without waiting for the reply. An error
 * reply flips the same flag back, chosen by switchType. Switches 1 to 3 go through
 * modifySettingSwitch and its result; 4 and 6 go through modifyNotifySwitch and its own result.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import java.io.Serializable

class NotifyActivity : BaseActivity() {
    companion object {
        private const val TAG = "NotifyActivity"

        /**
         * Opens this screen for a device, which may be null; the bean travels in the "deviceBean"
         * extra that init reads back.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, NotifyActivity::class.java)
            // The cast selects the Serializable overload of putExtra, and a null bean is stored as
            // a null extra.
            intent.putExtra("deviceBean", deviceBean as Serializable?)
            context.startActivity(intent)
        }
    }

    /**
     * Created on first use and scoped to this activity, so every listener and observer here shares
     * one view model.
     */
    private val personalViewModel: PersonalViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(PersonalViewModel::class.java)
    }
    /**
     * Holds only the most recent tap (1, 2, 3, 4 or 6), which the error branches read to decide
     * which switch to flip back.
     */
    private var switchType = 0
    private var deviceBean: DeviceBean? = null

    override fun setLayoutViewId(): Int = R.layout.activity_notify

    override fun init() {
        // Null when the extra is absent; initView then passes an empty type key.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.notify)
        // The reply is handled in initSubscribe, which stores all seven flags and redraws the
        // icons.
        personalViewModel.getUserInfo(false)
        // The mail row and its divider line are shown or hidden from the device type key with the
        // same arguments, so they always match.
        PublicUtils.showView(
            deviceBean?.typeKey ?: "",
            findViewById<LinearLayout>(R.id.push_6_layout),
            1,
            2,
            2,
            2,
            2
        )
        PublicUtils.showView(
            deviceBean?.typeKey ?: "",
            findViewById<View>(R.id.push_6_line),
            1,
            2,
            2,
            2,
            2
        )
    }

    override fun initData() {
        // Only redraws from the stored flags; nothing is written, so it can be called again after
        // every user-info reply.
        switchStatus("is_alarm", findViewById<ImageView>(R.id.push_1))
        switchStatus("is_low_power", findViewById<ImageView>(R.id.push_2))
        switchStatus("is_fence", findViewById<ImageView>(R.id.push_3))
        switchStatus("is_push", findViewById<ImageView>(R.id.push_4))
        switchStatus("is_mail", findViewById<ImageView>(R.id.push_6))
    }

    override fun initListener() {

        findViewById<ImageView>(R.id.push_1).setOnClickListener {
            //0：否 1：是
            switchType = 1
            // Reads the flag before switchSetting flips it, so the request carries the new value:
            // a stored true sends "0", after which the flag becomes false and the icon off. The
            // alarm value goes in the second of the four arguments, and the others are left empty.
            personalViewModel.modifySettingSwitch("", if (getSwitchStatus("is_alarm")) "0" else "1", "", "")
            switchSetting("is_alarm", findViewById<ImageView>(R.id.push_1))
        }
        findViewById<ImageView>(R.id.push_2).setOnClickListener {
            //0：否 1：是
            switchType = 2
            personalViewModel.modifySettingSwitch("", "", if (getSwitchStatus("is_low_power")) "0" else "1", "")
            switchSetting("is_low_power", findViewById<ImageView>(R.id.push_2))
        }
        findViewById<ImageView>(R.id.push_3).setOnClickListener {
            //0：否 1：是
            switchType = 3
            personalViewModel.modifySettingSwitch("", "", "", if (getSwitchStatus("is_fence")) "0" else "1")
            switchSetting("is_fence", findViewById<ImageView>(R.id.push_3))
        }
        findViewById<ImageView>(R.id.push_4).setOnClickListener {
            //0：否 1：是
            switchType = 4
            // The push value goes in the first argument of modifyNotifySwitch and mail in the
            // third.
            personalViewModel.modifyNotifySwitch(if (getSwitchStatus("is_push")) "0" else "1", "", "", "")
            switchSetting("is_push", findViewById<ImageView>(R.id.push_4))
        }
        findViewById<ImageView>(R.id.push_6).setOnClickListener {
            //0：否 1：是
            switchType = 6
            personalViewModel.modifyNotifySwitch("", "", if (getSwitchStatus("is_mail")) "0" else "1", "")
            switchSetting("is_mail", findViewById<ImageView>(R.id.push_6))
        }
    }

    private fun getSwitchStatus(key: String): Boolean = SpUtils.getBooleanNotSp(key)

    /**
     * Draws the icon from the stored flag without changing the flag.
     */
    private fun switchStatus(key: String, imgView: ImageView) {
        if (SpUtils.getBooleanNotSp(key)) {
            imgView.setImageResource(R.drawable.switch_on)
        } else {
            imgView.setImageResource(R.drawable.switch_off)
        }
    }

    /**
     * Inverts the stored flag and the icon together, so a second call restores both; the error
     * observers rely on this to undo a tap.
     */
    private fun switchSetting(key: String, imgView: ImageView) {
        if (SpUtils.getBooleanNotSp(key)) {
            imgView.setImageResource(R.drawable.switch_off)
            SpUtils.putNotSp(key, false)
        } else {
            imgView.setImageResource(R.drawable.switch_on)
            SpUtils.putNotSp(key, true)
        }
    }

    override fun initSubscribe() {
        personalViewModel.getUserInfoResult.observe(this, Observer { result ->
            result?.let { response ->
                response.error?.let { Kit.showErrorToast(it) }
                response.success?.let { user ->
                    SpUtils.putNotSp("is_always_on", !TextUtils.isEmpty(user.screenSwitch) && "0" != user.screenSwitch)
                    SpUtils.putNotSp("is_alarm", !TextUtils.isEmpty(user.lockPoliceSwitch) && "0" != user.lockPoliceSwitch)
                    SpUtils.putNotSp("is_low_power", !TextUtils.isEmpty(user.lowBatterySwitch) && "0" != user.lowBatterySwitch)
                    SpUtils.putNotSp("is_fence", !TextUtils.isEmpty(user.enclosurePoliceSwitch) && "0" != user.enclosurePoliceSwitch)
                    SpUtils.putNotSp("is_push", !TextUtils.isEmpty(user.appNoticeSwitch) && "0" != user.appNoticeSwitch)
                    SpUtils.putNotSp("is_sms", !TextUtils.isEmpty(user.smsNoticeSwitch) && "0" != user.smsNoticeSwitch)
                    SpUtils.putNotSp("is_mail", !TextUtils.isEmpty(user.emailNoticeSwitch) && "0" != user.emailNoticeSwitch)
                    initData()
                }
            }
        })

        personalViewModel.modifySettingSwitchResult.observe(this, Observer { result ->
            result?.let { response ->
                // A refused change takes its switch back.
                response.error?.let {
                    Kit.showErrorToast(it)
                    // Only types 1 to 3 are undone here; types 4 and 6 are undone in the
                    // notify-switch observer.
                    when (switchType) {
                        1 -> switchSetting("is_alarm", findViewById<ImageView>(R.id.push_1))
                        2 -> switchSetting("is_low_power", findViewById<ImageView>(R.id.push_2))
                        3 -> switchSetting("is_fence", findViewById<ImageView>(R.id.push_3))
                    }
                }
                // A success leaves the already flipped flag and icon as they are.
                response.success?.let { status ->
                    when (switchType) {
                        1 -> {
                        }
                        2 -> {
                        }
                        3 -> {
                        }
                        4 -> {
                        }
                    }
                }
            }
        })

        personalViewModel.modifyNotifySwitchResult.observe(this, Observer { result ->
            result?.let { response ->
                response.error?.let {
                    Kit.showErrorToast(it)
                    // Flipping again restores the flag and icon that the tap changed before the
                    // request was answered.
                    when (switchType) {
                        4 -> switchSetting("is_push", findViewById<ImageView>(R.id.push_4))
                        6 -> switchSetting("is_mail", findViewById<ImageView>(R.id.push_6))
                    }
                }
                response.success?.let { status ->
                    when (switchType) {
                        4 -> {
                        }
                        5 -> {
                        }
                        6 -> {
                        }
                    }
                }
            }
        })
    }
}
