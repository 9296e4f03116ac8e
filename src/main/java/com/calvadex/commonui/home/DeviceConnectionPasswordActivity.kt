/*
 * Lets the user set a new connection password for a device that start passes in, as a serialized
 * DeviceBean plus an isBind flag that init reads back from the intent. initData fills the icon,
 * the input hint and a clickable description from the device's default password. The confirm
 * button checks the entry and asks DeviceViewModel to change it. initSubscribe reacts to the view
 * model's results by showing a toast, posting a CommonEvent and closing. Connection events
 * arriving through onDeviceEvent drive a connecting dialog and status toasts.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.MyTagHandler
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_device_connection_password.*

import org.greenrobot.eventbus.Subscribe

class DeviceConnectionPasswordActivity : BaseActivity() {
    companion object {
        private const val TAG = "DeviceConnectionPasswordActivity"

        /**
         * The extra keys "deviceBean" and "isBind" must match those read in init, and the bean is
         * cast to Serializable so putExtra stores it in that form.
         */
        fun start(context: Context, deviceBean: DeviceBean, isBind: Boolean) {
            val intent = Intent(context, DeviceConnectionPasswordActivity::class.java)
            intent.putExtra("deviceBean", deviceBean as Serializable)
            intent.putExtra("isBind", isBind)
            context.startActivity(intent)
        }
    }

    /**
     * Stays null when the intent carries no bean; then initData leaves defaultPassword empty and
     * the confirm button never sends a request.
     */
    private var deviceBean: DeviceBean? = null
    private var isBind: Boolean = false

    /**
     * Built on first use, so whichever runs first, initSubscribe or a confirm click, creates the
     * view model.
     */
    private val deviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(
            DeviceViewModel::class.java
        )
    }
    /**
     * Set by initData from DeviceManager.getDefaultPsw and used both as the input hint and as the
     * first format argument of the description.
     */
    private var defaultPassword = ""
    private val handler = Handler(Looper.getMainLooper())

    override fun setLayoutViewId(): Int = R.layout.activity_device_connection_password

    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        isBind = intent.getBooleanExtra("isBind", false)

    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.device_connection_password)
        PublicUtils.scrollViewSlidingConflict(this, connection_scrollview)
    }

    override fun initData() {
        deviceBean?.let { deviceBean ->
            //初始化默认图片
            device_img.setImageResource(DeviceManager.getDeviceIcon(deviceBean.typeKey ?: ""))

            //默认密码
            defaultPassword =
                DeviceManager.getDefaultPsw(deviceBean.typeKey, deviceBean.password)
        }
        connection_pas_edit.hint = defaultPassword
        val noChange = getString(R.string.no_change)
        // Wraps the "no change" text in a tag0 element for MyTagHandler; its tagClick callback
        // finishes the activity when the code is 0.
        val pin = "<tag0>$noChange</tag0>"
        val pas = getString(R.string.connection_password_description)
        // The description resource is a format string that takes the default password first and
        // the tag markup second, and the result is parsed as HTML below.
        val pasHtml = String.format(pas, defaultPassword, pin)
        connection_pas_description_tv.text = Html.fromHtml(
            pasHtml, null, MyTagHandler(this, object : MyTagHandler.TagClickCallback {
                override fun tagClick(tagView: View?, position: Int, code: Int) {
                    if (code == 0) {
                        this@DeviceConnectionPasswordActivity.finish()
                    }
                }
            }, 1, R.color.btn_text_color, false)
        )
        connection_pas_description_tv.isClickable = true
        // A TextView only passes touches to clickable spans such as the tag0 text when it has
        // LinkMovementMethod.
        connection_pas_description_tv.movementMethod = LinkMovementMethod.getInstance()

        // The description and its closing link show only when isBind is true; INVISIBLE still
        // keeps their space in the layout.
        if (!isBind) {
            connection_pas_description_tv.visibility = View.INVISIBLE
        } else {
            connection_pas_description_tv.visibility = View.VISIBLE
        }

    }

    private var currentPassword = ""

    override fun initListener() {
        btn_confirm.setOnClickListener {
            // The entry is trimmed, so input made only of spaces counts as empty.
            currentPassword = connection_pas_edit.text.toString().trim()
            if (TextUtils.isEmpty(currentPassword)) {
                Kit.showErrorToast(R.string.please_enter_password)
                return@setOnClickListener
            }

            // Only these four type keys send a request; any other type, or a null bean, makes the
            // click do nothing once the empty check passes.
            when (deviceBean?.typeKey) {
                "SoofunEBike_Ble_V1", "SoofunEBike_Circle_Ble_V1", "SoofunEBike_V1", "SoofunBleBike_V1" -> {
                    //校验
                    if (!isPassword(currentPassword)) {
                        Kit.showErrorToast(R.string.connection_password_hint_2)
                        return@setOnClickListener
                    }

                    //发送修改密码请求
                    deviceViewModel.modifyBlePsw(deviceBean?.id ?: "", currentPassword)
                }
                else -> return@setOnClickListener
            }
        }

    }

    private fun isPassword(str: String): Boolean { //必须是8位字符，必须是大小写字母或者数字, 任意组合，但不能全是字母，也不能全是数字
        // For example, "abc12345" passes, "abcdefgh" and "12345678" fail the two lookaheads, and
        // "abc1234" fails the exact length of 8.
        val regex = Regex("^(?![0-9]+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{8}\$")
        return regex.matches(str)
    }

    override fun initSubscribe() {
        // Error and success are checked on their own, and on success a CommonEvent with code 8 is
        // posted before the activity finishes.
        deviceViewModel.modifyBlePswResult.observe(this@DeviceConnectionPasswordActivity) {
            it?.error?.let { it1 ->
                Kit.showErrorToast(it1)
            }
            it?.success?.let {
                Kit.showSuccessToast(R.string.successful_operation)
                BusUtils.post(CommonEvent(8, null))
                finish()
            }
        }
        // Handled the same way as the password result.
        deviceViewModel.modifyDeviceInfoResult.observe(this@DeviceConnectionPasswordActivity) {
            it?.error?.let { it1 ->
                Kit.showErrorToast(it1)
            }
            it?.success?.let {
                Kit.showSuccessToast(R.string.successful_operation)
                BusUtils.post(CommonEvent(8, null))
                finish()
            }
        }
    }

    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        // Read again on every event; while the "is_unlock" preference is true, every status below
        // is ignored.
        val isUnlock = SpUtils.getBooleanSp("is_unlock")
        val mac = event.mac
        val status = event.status
        // Statuses not listed here fall through with no action.
        when (status) {
            DeviceEvent.STATUS_DISCONNECTED -> {
                if (!isUnlock) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
                }
            }
            DeviceEvent.STATUS_CONNECTING -> {
                if (!isUnlock)
                    // The dialog opened here is dismissed by the disconnected, no-support, ready
                    // and not-found statuses, while connected only shows a toast and leaves it
                    // open.
                    BLEConnectDialog.show(this, getString(R.string.connecting))
            }
            DeviceEvent.STATUS_CONNECTED -> {
                if (!isUnlock)
                    Kit.showSuccessToast(R.string.connected)
            }
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                if (!isUnlock) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_support)
                }
            }
            DeviceEvent.STATUS_READY -> {
                if (!isUnlock)
                    BLEConnectDialog.dismiss()
            }
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {
                //未扫描到
                if (!isUnlock) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_found)
                }
            }
        }
    }
}
