/*
 * Shows and toggles the always-on setting, which is kept as a stored boolean read and written
 * through SpUtils, and opens the notification screen. A tap on the switch sends the inverted value
 * to PersonalViewModel. It then flips the stored flag and icon at once and posts CommonEvent 5
 * without waiting for the reply. If the reply carries an error and the last tap came from the
 * always-on switch, the flag and icon are flipped back and the event is posted again, so the
 * stored value returns to its state before the tap.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity() {
    override fun setLayoutViewId(): Int {
        return R.layout.activity_setting
    }

    // Records which switch the last tap came from, so the shared result observer knows which
    // setting to undo. It is 0 until the first tap and stays 1 afterwards.
    private var switchType: Int = 0 // 1: always-on switch


    private val personalViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this)
        ).get(PersonalViewModel::class.java)
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.set_up)
    }

    override fun initData() {
        // Only paints the icon from the stored flag; nothing is written here.
        switchStatus("is_always_on", always_on_img)
    }

    override fun initListener() {

        always_on_img.setOnClickListener {
            switchType = 1
            // The value sent is read before switchSetting flips the flag below. With the flag
            // stored true the request carries "0", and with it false it carries "1". Swapping the
            // order would send the value the switch already holds.
            personalViewModel.modifySettingSwitch(
                if (getSwitchStatus("is_always_on")) "0" else "1",
                "",
                "",
                ""
            )
            with(always_on_img) {
                switchSetting("is_always_on", this)
                BusUtils.post(CommonEvent(5, null))
            }
        }

        notify_layout.setOnClickListener {
            NotifyActivity.start(this, null)
        }

    }

    override fun initSubscribe() {

        personalViewModel.run {
            modifySettingSwitchResult.observe(this@SettingActivity, Observer {
                it?.let {
                    it.error?.let {
                        Kit.showErrorToast(it)
                        if (switchType == 1) {
                            // Calling the toggle a second time restores the flag and icon that the
                            // click changed before the reply arrived.
                            switchSetting("is_always_on", always_on_img)
                            BusUtils.post(CommonEvent(5, null))
                        }
                    }
                    it.success?.let {
                        when (switchType) {
                            1 -> {}
                        }
                    }
                }
            })
        }
    }

    private fun getSwitchStatus(key: String): Boolean {
        return com.calvadex.commonutils.utils.SpUtils.getBooleanNotSp(key)
    }

    private fun switchStatus(key: String, imgView: ImageView) {
        if (com.calvadex.commonutils.utils.SpUtils.getBooleanNotSp(key)) {
            imgView.setImageResource(R.drawable.switch_on)
        } else {
            imgView.setImageResource(R.drawable.switch_off)
        }
    }

    private fun switchSetting(key: String, imgView: ImageView) {
        if (com.calvadex.commonutils.utils.SpUtils.getBooleanNotSp(key)) {
            imgView.setImageResource(R.drawable.switch_off)
            com.calvadex.commonutils.utils.SpUtils.putNotSp(key, false)
        } else {
            imgView.setImageResource(R.drawable.switch_on)
            com.calvadex.commonutils.utils.SpUtils.putNotSp(key, true)
        }
    }

    companion object {
        private const val TAG = "SettingActivity"

        fun start(context: Context) {
            val intent = Intent(context, SettingActivity::class.java)
            context.startActivity(intent)
        }
    }
}
