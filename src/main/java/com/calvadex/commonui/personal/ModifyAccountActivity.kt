/*
 * Asks the user to confirm their password before an account change, then opens RegisterActivity.
 * init reads the account type, old account and old phone code from the launching Intent. The
 * next-step button checks that the password field is not empty and sends it to PersonalViewModel
 * with the account and phone code read through SpUtils. initSubscribe observes the result and
 * shows an error toast, or passes the old values on to RegisterActivity. A CommonEvent of type 1
 * closes the screen.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.login.RegisterActivity
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import org.greenrobot.eventbus.Subscribe

class ModifyAccountActivity : BaseActivity() {
    /**
     * Created lazily on first use and tied to this activity through ViewModelFactory(this).
     */
    private val personalViewModel: PersonalViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this)
        ).get(
            PersonalViewModel::class.java
        )
    }

    /**
     * Flipped on each show_password_btn click; false picks the hide icon and masking on the next
     * toggle.
     */
    private var showAndHidePassword = false

    //账号类型
    private var accountType: Int = 0
    /**
     * These two are only forwarded to RegisterActivity on success; they are not used for the
     * verification call. Missing extras become empty strings.
     */
    private var oldAccount: String = ""
    private var oldPhoneCode: String = ""

    override fun setLayoutViewId(): Int {
        return R.layout.activity_modify_account
    }

    override fun init() {
        // Falls back to 0 when the caller did not supply the extra.
        accountType = intent.getIntExtra("accountType", 0)
        oldAccount = intent.getStringExtra("oldAccount") ?: ""
        oldPhoneCode = intent.getStringExtra("oldPhoneCode") ?: ""
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.password_verification)
    }


    override fun initData() {
    }


    override fun initListener() {
        //设置显示或隐藏密码
        findViewById<ImageView>(R.id.show_password_btn).setOnClickListener {
            if (!showAndHidePassword) {
                findViewById<ImageView>(R.id.show_password_btn).setImageResource(R.drawable.show)
                showAndHidePassword = true
                findViewById<EditText>(R.id.password_et).transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                findViewById<ImageView>(R.id.show_password_btn).setImageResource(R.drawable.hide)
                showAndHidePassword = false
                findViewById<EditText>(R.id.password_et).transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Moves the cursor to the end of the text after the transformation change.
            findViewById<EditText>(R.id.password_et).setSelection(findViewById<EditText>(R.id.password_et).text.length)
        }
        //验证密码
        findViewById<Button>(R.id.btn_next_step).setOnClickListener {
            // Trimmed first, so a password of only spaces is treated as empty.
            val pwd = findViewById<EditText>(R.id.password_et).text.toString().trim()
            if (TextUtils.isEmpty(pwd)) {
                Kit.showErrorToast(R.string.enter_your_password)
                return@setOnClickListener
            }
            // The check uses the account and phone code read through SpUtils, not oldAccount and
            // oldPhoneCode. A missing value is sent as "".
            val account = SpUtils.getStringNotSp("account") ?: ""
            val phoneCode = SpUtils.getStringNotSp("phone_code") ?: ""
            personalViewModel.verifyAccount(account, pwd, phoneCode)
        }
    }

    override fun initSubscribe() {
        // error and success are checked separately, so a result with both set would show the toast
        // and also navigate.
        personalViewModel.verifyAccountResult.observe(this, Observer {
            it?.apply {
                error?.apply {
                    Kit.showErrorToast(this)
                }
                success?.apply {
                    // 验证旧账号成功，跳转到注册页面
                    RegisterActivity.start(
                        this@ModifyAccountActivity,
                        3,
                        oldAccount,
                        oldPhoneCode,
                        accountType,
                    )
                }
            }
        })
    }

    /**
     * This overload takes a CommonEvent. Only type 1 closes the page, and other types are ignored.
     */
    @Subscribe
    fun finish(event: CommonEvent) {
        //收到关闭通知，结束当前页面
        if (event.type == 1) {
            // Calls the no-argument Activity.finish(), not this overload.
            finish()
        }
    }

    companion object {
        private const val TAG = "ModifyAccountActivity"
        fun start(
            context: Context,
            accountType: Int,
            oldAccount: String,
            oldPhoneCode: String,
        ) {
            // The extra keys must match the ones read in init, or those values fall back to their
            // defaults.
            val starter = Intent(context, ModifyAccountActivity::class.java)
            starter.putExtra("accountType", accountType)
            starter.putExtra("oldAccount", oldAccount)
            starter.putExtra("oldPhoneCode", oldPhoneCode)
            context.startActivity(starter)
        }
    }
}
