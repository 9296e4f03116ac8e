/*
 * Runs the sign-in screen. It restores the last saved account and phoneCode, lets the user switch
 * between email and phone entry, and validates input before passing account, password and
 * phoneCode to LoginViewModel.login. The result comes back through loginResult, which
 * initSubscribe observes. On success the account and phoneCode are written to SpUtils and
 * MainActivity replaces this screen. Login stays blocked until isAgree is set, either by tapping
 * the check image or by a CommonEvent of type 37 reaching the subscriber method.
 */
package com.calvadex.commonui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.InputType
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.AgreementDesDialog
import com.calvadex.commonui.home.MainActivity
import com.calvadex.commonui.login.viewmodel.LoginViewModel
import com.calvadex.commonui.network.bean.LoginBean
import com.calvadex.commonui.personal.LanguageActivity
import com.calvadex.commonui.personal.WebActivity
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.AreaBean
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.MyTagHandler
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.MainCheckFragment

import kotlinx.android.synthetic.main.activity_login.*

import org.greenrobot.eventbus.Subscribe

class LoginActivity : BaseActivity() {

    /**
     * Gates the login button: while false, pressing login shows AgreementDesDialog instead of
     * checking the format or calling the view model.
     */
    private var isAgree = false
    private var isReadAgreement = false
    private var showAndHidePassword = false

    /**
     * Built on first access, so the view model only exists once a click or initSubscribe touches
     * it; the factory is given this activity.
     */
    private val loginViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(
            LoginViewModel::class.java)
    }

    /**
     * True means the account must be digits, checked with PublicUtils.isNumber; false means an
     * email that must contain '@'. It is also passed to RegisterActivity as 1 or 2.
     */
    private var isPhoneLogin = true
    /**
     * Country calling code restored from SpUtils, empty when none was saved; it is sent with login
     * and registration and saved again after a successful login.
     */
    private var phoneCode = ""

    companion object {
        private const val TAG = "LoginActivity"

        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun setLayoutViewId() = R.layout.activity_login

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, true)
        PublicUtils.setStatusBarView(this, login_status_bar)

        PublicUtils.scrollViewSlidingConflict(this, login_scroll)

        // Wraps each link text in its own tag so MyTagHandler can report which one was tapped:
        // tag0 arrives as tagIndex 0 and tag1 as tagIndex 1.
        val tag0 = "<tag0>" + getString(R.string.login_user_agreement) + "</tag0>"
        val tag1 = "<tag1>" + getString(R.string.login_privacy_policy) + "</tag1>"
        val str = getString(R.string.agreement_des)
        val result = String.format(str, tag0, tag1)
        //设置文本内容
        agreement_text.text = Html.fromHtml(result, null, MyTagHandler(this, object : MyTagHandler
        .TagClickCallback {
            override fun tagClick(view: View, position: Int, tagIndex: Int) {
                if (tagIndex == 0) {
                    val title = getString(R.string.user_agreement)
                    WebActivity.start(this@LoginActivity, "User_Agreement", title, true)
                } else if (tagIndex == 1) {
                    val title = getString(R.string.privacy_policy)
                    WebActivity.start(this@LoginActivity, "Privacy_Policy", title, true)
                }
            }
        },
            2, R.color.main_color, false))
        agreement_text.isClickable = true
        // Without LinkMovementMethod the clickable spans built by the handler would not receive
        // taps.
        agreement_text.movementMethod = LinkMovementMethod.getInstance()

        //设置是否账号登录
        initAccount()

    }

    /**
     * Restores the saved account and phoneCode and resets the entry mode; it runs again when a
     * CommonEvent of type 1 arrives.
     */
    private fun initAccount() {
        //获取保存的账号
        val account = SpUtils.getStringNotSp("account")
        phoneCode = SpUtils.getStringNotSp("phone_code") ?: ""
        //设置是否账号登录
        isPhoneLogin = true
        login_select_tv.visibility = View.INVISIBLE
        loginSelect()

        if (!TextUtils.isEmpty(account)) {

            account_et.setText(account)
            // Places the cursor after the restored text; the !! holds because isEmpty returned
            // false.
            account_et.setSelection(account!!.length)
        }
    }

    override fun initData() {

        val languageArray = resources.getStringArray(R.array.language_title_array1)

        // Relies on both arrays listing languages in the same order: a match at index i shows
        // languageArray[i]. If nothing matches, the label keeps its layout text.
        for (i in PublicUtils.getLanguageArray().indices) {
            if (PublicUtils.getCurrentLanguage() == PublicUtils.getLanguageArray()[i]) {
                language_tv.text = languageArray[i]
            }
        }

        initCheck()
    }

    private fun initCheck() {
        // Looks the fragment up by tag first, so a recreated activity reuses the existing instance
        // instead of adding a second copy to login_check_container.
        var mainCheck: Fragment? = supportFragmentManager.findFragmentByTag("MainCheckFragment")
        if (mainCheck == null) {
            mainCheck = MainCheckFragment()
        }
        val mFragmentTransaction = supportFragmentManager.beginTransaction()
        if (!mainCheck.isAdded) {
            mFragmentTransaction.add(R.id.login_check_container, mainCheck, "MainCheckFragment")
        } else {
            mFragmentTransaction.show(mainCheck)
        }
        mFragmentTransaction.commit()
    }

    override fun initListener() {

        language_layout.setOnClickListener {
            LanguageActivity.start(this, 1)

        }

        clear_btn.setOnClickListener {
            account_et.setText("")
        }

        show_password_btn.setOnClickListener {

            // Switches between plain and masked text; the icon and the flag change together so
            // they stay in step.
            if (!showAndHidePassword) {
                show_password_btn.setImageResource(R.drawable.show)
                showAndHidePassword = true
                password_et.transformationMethod = HideReturnsTransformationMethod
                    .getInstance()//显示文本

            } else {
                show_password_btn.setImageResource(R.drawable.hide)
                showAndHidePassword = false
                password_et.transformationMethod = PasswordTransformationMethod
                    .getInstance()//隐藏文本

            }
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the password.
            password_et.setSelection(password_et.text.length)
        }

        btn_forgot_password.setOnClickListener {
            var account = account_et.text.toString()
            // Mode 2 carries the trimmed account and phoneCode; the last argument is 1 in phone
            // mode and 2 in email mode.
            RegisterActivity.start(this,
                2,
                account.trim(),
                phoneCode,
                if (isPhoneLogin) 1 else 2)
        }

        btn_register.setOnClickListener {
            RegisterActivity.start(this, 1, "", phoneCode, if (isPhoneLogin) 1 else 2)
        }

        btn_login.setOnClickListener {
            val account = account_et.text.toString().trim()
            val password = password_et.text.toString().trim()
            // The checks run in order: empty account, empty password, agreement, then format. The
            // first failure shows a toast and stops. For example, an empty account in email mode
            // reports please_input_your_email even when the password is also empty.
            if (TextUtils.isEmpty(account)) {
                if (isPhoneLogin) {
                    Kit.showErrorToast(R.string.please_input_phone_number)
                } else {
                    Kit.showErrorToast(R.string.please_input_your_email)
                }
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(password)) {
                Kit.showErrorToast(R.string.please_enter_password)
                return@setOnClickListener
            }
            if (isAgree) {
                if (isPhoneLogin) {
                    if (!PublicUtils.isNumber(account)) {
                        Kit.showErrorToast(R.string.phone_number_error)
                        return@setOnClickListener
                    }

                } else {
                    // Only the presence of '@' is checked, so input such as a@b passes this step.
                    if (!account.contains("@")) {
                        //【错误提示】格式错误
                        Kit.showErrorToast(R.string.email_error)
                        return@setOnClickListener
                    }
                }

                // The outcome is delivered through loginResult and handled in initSubscribe.
                loginViewModel.login(account, password, phoneCode)

            } else {
                // No login is attempted until the agreement is accepted; the dialog is shown
                // instead.
                AgreementDesDialog(this).show()


            }
        }

        login_select_tv.setOnClickListener {
            loginSelect()
        }

        agreement_check_img.setOnClickListener {
            // Unchecking also clears isReadAgreement, which only the type 37 event sets back to
            // true.
            if (!isAgree) {
                agreement_check_img.setImageResource(R.drawable.check)
                isAgree = true
            } else {
                agreement_check_img.setImageResource(R.drawable.uncheck)
                isAgree = false
                isReadAgreement = false
            }
        }

    }

    private fun loginSelect() {

        // Flips the mode and updates the icon, hint, keyboard type and switch label; the label
        // names the other mode the user can switch to.
        if (isPhoneLogin) {
            account_icon_iv.setImageResource(R.drawable.email)
            login_select_tv.text = getString(R.string.number_login)
            account_et.hint = getString(R.string.please_input_your_email)
            account_et.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

            isPhoneLogin = false

        } else {
            account_icon_iv.setImageResource(R.drawable.account_phone)
            login_select_tv.text = getString(R.string.email_login)
            account_et.hint = getString(R.string.please_input_phone_number)
            account_et.inputType = InputType.TYPE_CLASS_NUMBER

            isPhoneLogin = true
        }

    }

    override fun initSubscribe() {

        loginViewModel.loginResult.observe(this, object : Observer<MyResult<LoginBean?>?> {
            override fun onChanged(result: MyResult<LoginBean?>?) {
                // Error and success are checked one after the other and independently of each
                // other, so each present field is acted on.
                if (result == null) {
                    return
                }
                val error = result.error
                if (error != null) {
                    Kit.showErrorToast(error)
                }
                // Only a successful login saves the trimmed account and phoneCode for initAccount
                // to restore next time, then replaces this screen with MainActivity.
                if (result.success != null) {
                    val account = account_et.text.toString()
                    SpUtils.putNotSp("account", account.trim())
                    SpUtils.putNotSp("phone_code", phoneCode)
                    MainActivity.start(this@LoginActivity)
                    finish()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            data.getSerializableExtra("data") as AreaBean
        }
    }

    /**
     * EventBus handler for CommonEvent: the type selects the action, and types not listed are
     * ignored.
     */
    @Subscribe
    fun finish(event: CommonEvent) {
        when (event.type) {
            1 -> {
                // Reloads the saved account, which also puts the screen back into email mode.
                initAccount()
            }

            //同意
            37 -> {
                // Gives the same checked state as a tap on the check image and also sets
                // isReadAgreement.
                agreement_check_img.setImageResource(R.drawable.check)
                isAgree = true
                isReadAgreement = true
            }

            //返回选择结果国家
            46 -> {
                if (event.`object` != null) {
                    val mAreaBean = event.`object` as AreaBean
                }
            }

        }
    }

}
