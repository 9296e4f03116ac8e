/*
 * Lets the user enter a four-digit anti-theft code and writes it to the scooter's meter over the
 * device's session. Each keystroke in the GridPasswordView updates the password field and repaints
 * four frame views to show how many digits are filled. The confirm button checks the code, checks
 * that the device is operable and has a session, and then passes the encoded bytes to
 * ScooterViewModel.writeDataToMeter. The result arrives later through writeDataResult2, observed
 * in initSubscribe, which shows a success dialog or an error toast. The device comes in as a
 * serializable extra set by start.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.SettingSuccessDialog
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.jungly.gridpasswordview.GridPasswordView
import com.soltavex.support.ble.protocol.meter.model.MeterWriteResult
import com.soltavex.support.ble.utils.HexString

class AntiTheftPasswordSettingActivity : BaseActivity() {

    companion object {
        private const val TAG = "AntiTheftPasswordSettingActivity"

        /**
         * Puts the device under the key "deviceBean", which init reads back. A null device is
         * passed through and leaves deviceBean null.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, AntiTheftPasswordSettingActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivity(intent)
        }
    }

    private var deviceBean: DeviceBean? = null
    /**
     * Created on first access with the shared factory, so the click handler and the observer in
     * initSubscribe use the same instance scoped to this activity.
     */
    private val scooterViewModel: ScooterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(
            ScooterViewModel::class.java
        )
    }
    /**
     * Holds the four digit frames in screen order. setFrameBg indexes them by position, so the
     * order of the adds in initView decides which frame lights first.
     */
    private val frameList = ArrayList<View>()
    /**
     * Latest text from the password view, replaced on every change; it stays empty until the user
     * types.
     */
    private var password = ""

    override fun setLayoutViewId() = R.layout.activity_anti_theft_password_setting

    override fun init() {
        // The cast allows null, so a missing extra leaves deviceBean null and the later mac
        // lookups receive null.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.anti_theft_password_setting)
        (findViewById(R.id.password_view) as GridPasswordView).setPasswordVisibility(true)
        frameList.add(findViewById(R.id.frame_1))
        frameList.add(findViewById(R.id.frame_2))
        frameList.add(findViewById(R.id.frame_3))
        frameList.add(findViewById(R.id.frame_4))
    }

    override fun initData() {
    }

    override fun initListener() {
        (findViewById(R.id.password_view) as GridPasswordView).setOnPasswordChangedListener(object : GridPasswordView.OnPasswordChangedListener{
            override fun onTextChanged(psw: String) {
                // Repaints the frames, then stores the text. For example, typing a third digit
                // highlights frames 0 to 2.
                setFrameBg(psw.length)
                password = psw
            }

            override fun onInputFinish(psw: String) {
            }

        })
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // Empty input gets its own toast. Any other invalid input falls through to the
                // anti_theft_hint toast below.
                if (TextUtils.isEmpty(password)) {
                    Kit.showErrorToast(R.string.Please_enter_the_anti_theft_password)
                } else {
                    // Only exactly four digits, each from 1 to 4, pass. For example, "1243" is
                    // accepted, "1253" fails on the 5, and "123" fails on its length.
                    if (password.length == 4 && checkPwd(password)) {
                        // No toast is raised in this method when the device check fails or no
                        // session is found for the mac; the click then simply does nothing here.
                        if (DeviceManager.isOperable(this@AntiTheftPasswordSettingActivity, deviceBean?.mac, false)) {
                            val session = DeviceManager.getSession(deviceBean?.mac)
                            if (session != null) {
                                // 0x10 and 0x89 are passed as given, with the four digit bytes as
                                // the payload. The outcome is delivered later through
                                // writeDataResult2.
                                scooterViewModel.writeDataToMeter(
                                    session,
                                    0x10,
                                    0x89,
                                    getData(password)
                                )
                                // Logs the same bytes in hex; getData is called a second time to
                                // build them.
                                LogUtils.i(TAG, "-------------------------- ${HexString.valueOf(getData(password))} ")
                            }
                        }
                    } else {
                        Kit.showErrorToast(R.string.anti_theft_hint)
                    }
                }
            }

        })
    }

    override fun initSubscribe() {
        // The observer is bound to this activity's lifecycle. Error and success are checked
        // separately, so a result carrying both would trigger both branches.
        scooterViewModel.writeDataResult2.observe(this, Observer<MyResult<MeterWriteResult>>() { result ->
            result?.let {
                it.error?.let {e -> Kit.showErrorToast(e) }
                it.success?.let {s ->
                    if (s.result == 0x00) {
                        SettingSuccessDialog(this).show()
                    } else {
                        Kit.showErrorToast(R.string.fail_to_edit)
                    }
                }
            }
        })
    }

    /**
     * Turns each digit character into its numeric byte value, so "1243" becomes the bytes 1, 2, 4,
     * 3. The array size is fixed at four, which matches the length check done before this is
     * called.
     */
    private fun getData(password: String) : ByteArray {
        val data = ByteArray(4)
        for (i in 0 until password.length) {
            val s = password.toCharArray()[i]
            data[i] = Integer.parseInt(s.toString()).toByte()
        }
        return data
    }

    /**
     * Returns true only if every character parses to a number from 1 to 4. An empty string returns
     * true, but the caller rejects empty input first.
     */
    private fun checkPwd(password: String) : Boolean {
        for (char in password.toCharArray()) {
            val number = Integer.parseInt(char.toString())
            if (number !in 1..4) {
                return false
            }
        }
        return true
    }

    /**
     * Highlights the first length frames and resets the rest. For example, length 2 presses frames
     * 0 and 1 and clears frames 2 and 3. The length 0 branch gives the same result as the general
     * case: every frame is reset.
     */
    private fun setFrameBg(length: Int) {
        for (i in 0 until frameList.size) {
            if (length == 0) {
                frameList[i].background = ContextCompat.getDrawable(this, R.drawable.number_pwd_bg)
            } else {
                if (i < length) {
                    frameList[i].background =
                        ContextCompat.getDrawable(this, R.drawable.number_pwd_press_bg)
                } else {
                    frameList[i].background =
                        ContextCompat.getDrawable(this, R.drawable.number_pwd_bg)
                }
            }
        }
    }
}
