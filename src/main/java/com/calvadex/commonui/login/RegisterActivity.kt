/*
 * Drives one screen that serves three flows, chosen by the intent's type extra: creating an
 * account, resetting a password, and changing the phone number or email of an account. Click
 * listeners check the form and ask LoginViewModel to send or check a verification code. LiveData
 * observers registered in initSubscribe then carry the flow on: a passed code check starts the
 * register, reset or modify request, and a success from any of those shows a HintDialog. Mutable
 * fields hold the mode, the phone-or-email toggle and the form values captured at click time, and
 * the observers read them again later. Confirming the final dialog posts a bus event, and this
 * activity handles that event by finishing itself.
 */
package com.calvadex.commonui.login

import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.InputType
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.AgreementDesDialog
import com.calvadex.commonui.dialog.HintDialog
import com.calvadex.commonui.login.viewmodel.LoginViewModel
import com.calvadex.commonui.network.AccountManagement
import com.calvadex.commonui.personal.WebActivity
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.AreaBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.MyTagHandler
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import kotlinx.android.synthetic.main.activity_register.*
import org.greenrobot.eventbus.Subscribe
import kotlin.text.Regex

class RegisterActivity : BaseActivity() {

    private var type = 0  //1: register 2: reset password 3： modify account
    private var accountType = 0 // 1: phone, any other value: email
    /**
     * Both ViewModels are created lazily through ViewModelFactory(this) and scoped to this
     * activity, so the observers in initSubscribe and the click listeners share the same
     * instances.
     */
    private val loginViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this)
        )[LoginViewModel::class.java]
    }

    private val personalViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))[PersonalViewModel::class.java]
    }

    //原来的账号和手机区号
    private var oldAccount = ""
    /**
     * Both values are filled from the intent in init(). They are sent as the previous values to
     * modifyPhone/modifyEmail, and oldAccount is compared with the stored account after a
     * successful modify.
     */
    private var oldPhoneCode = ""

    private var account = "" //当前的账号
    /**
     * Replaced by the area picker's result in onActivityResult. Reset mode (type 2) clears it to
     * empty, which makes setCountry draw nothing and keeps saveAccount from storing it.
     */
    private var phoneCode = "86" //当前的手机区号
    /**
     * code, password and againPassword are captured when the main button is clicked. The
     * checkCodeResult observer reads them later, so they must not be changed between the click and
     * the code check's result.
     */
    private var code = ""
    private var password = ""
    private var againPassword = ""
    /**
     * After registerSelect() runs, this reflects the mode actually shown. registerSelect() flips
     * it, so code that sets it just before the call ends up in the opposite mode.
     */
    private var isPhoneRegister = true   //true：手机号注册    false：邮箱注册
    private var showAndHidePassword = false //false: hide
    private var showAndHideAgainPassword = false //false: hide
    private var isAgree = false  //协议是否勾选了 false:未勾选
    /**
     * Checking the agreement box is only allowed once this is true. It is set by event 37 in
     * finish(event) and cleared again when the box is unchecked.
     */
    private var isReadAgreement = false //是否已阅读协议
    /**
     * A missing extra leaves type at 0, and initData then configures none of the three modes.
     */
    override fun init() {
        type = intent.getIntExtra("type", 0)
        oldAccount = intent.getStringExtra("account") ?: ""
        oldPhoneCode = intent.getStringExtra("phoneCode") ?: ""
        accountType = intent.getIntExtra("accountType", 0)
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_register
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, true)
        PublicUtils.setStatusBarView(this, register_status_bar)
        PublicUtils.scrollViewSlidingConflict(this, register_scroll)

        //用户协议和隐私协议
        val userAgreement = "<tag0>${getString(R.string.login_user_agreement)}</tag0>"
        val privacyPolicy = "<tag1>${getString(R.string.login_privacy_policy)}</tag1>"
        val agree = String.format(getString(R.string.agreement_des), userAgreement, privacyPolicy)
        agreement_text.text = Html.fromHtml(agree, null,
            MyTagHandler(this, object : MyTagHandler.TagClickCallback {
                override fun tagClick(view: View?, tagType: Int, tagPosition: Int) {
                    when (tagPosition) {
                        0 -> {
                            val title = getString(R.string.user_agreement)
                            WebActivity.start(
                                this@RegisterActivity,
                                "User_Agreement",
                                title,
                                true
                            )
                        }
                        1 -> {
                            val title = getString(R.string.privacy_policy)
                            WebActivity.start(
                                this@RegisterActivity,
                                "Privacy_Policy",
                                title,
                                true
                            )
                        }
                    }
                }

            }, 2, R.color.main_color, false)
        )
        // LinkMovementMethod is what lets touches on the clickable spans reach the tag handler;
        // without it the text renders but cannot be tapped.
        agreement_text.isClickable = true
        agreement_text.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun initData() {
        when (type) {
            1 -> {
                btn_register.text = getString(R.string.register)
                // registerSelect() flips the flag, so setting it to true here makes the register
                // form open in email mode. The toggle text is hidden, so the user cannot switch to
                // phone mode.
                isPhoneRegister = true
                register_select_tv.visibility = View.GONE
                registerSelect()
            }
            2 -> {
                // Reset mode hides the country row and empties phoneCode, so
                // getPhoneCode/getEmailCode are sent an empty area code.
                phoneCode = ""
                layout_register_country.visibility = View.GONE
                register_country_line.visibility = View.GONE
                setData()
            }
            3 -> {
                // Modify mode (type 3) needs no password, which is why the click handler skips
                // checkPsw() for type 3.
                password_layout.visibility = View.GONE
                password_line.visibility = View.GONE
                again_password_layout.visibility = View.GONE
                again_password_line.visibility = View.GONE
                setData()
            }
        }
    }

    /**
     * Shared by reset and modify modes. It hides the agreement and the register-only links and
     * prefills the old account. Because registerSelect() flips the flag, accountType 1 sets it to
     * false first so the form lands in phone mode, and any other value lands in email mode.
     */
    private fun setData() {
        agreement_layout.visibility = View.GONE
        btn_register.text = getString(R.string.confirm)
        register_select_tv.visibility = View.GONE
        have_account_layout.visibility = View.GONE
        if (accountType == 1) {
            isPhoneRegister = false
            registerSelect()
            if (!TextUtils.isEmpty(oldAccount)) {
                account_et.setText(oldAccount)
            }
        } else {
            isPhoneRegister = true
            registerSelect()
            if (!TextUtils.isEmpty(oldAccount)) {
                account_et.setText(oldAccount)
            }
        }
    }

    private fun setCountry() {
        // An empty phoneCode (reset mode) leaves the country label and flag untouched. Phone mode
        // shows the dial code, for example "name(+86)", while email mode shows only the area name.
        if (!TextUtils.isEmpty(phoneCode)) {
            if (isPhoneRegister) {
                country_tv.text =
                    "${PublicUtils.areaCodeToName(
                        this,
                        phoneCode
                    )}(+${phoneCode})"
            } else {
                country_tv.text = "${PublicUtils.areaCodeToName(this, phoneCode)}"
            }
            area_img.setImageDrawable(PublicUtils.areaCodeToDrawable(this, phoneCode ?: ""))
        }
    }

    override fun initListener() {
        back_layout.setOnClickListener {
            finish()
        }
        layout_register_country.setOnClickListener {
            // Request code 100 is the one onActivityResult checks to read the chosen area.
            AreaCodeActivity.start(this, 100, phoneCode, false)
        }
        clear_btn.setOnClickListener {
            account_et.setText("")
        }
        show_password_btn.setOnClickListener {
            //密码显示或隐藏
            if (!showAndHidePassword) {
                show_password_btn.setImageResource(R.drawable.show)
                showAndHidePassword = true
                password_et.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                show_password_btn.setImageResource(R.drawable.hide)
                showAndHidePassword = false
                password_et.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            password_et.setSelection(password_et.text.length)
        }
        show_again_password_btn.setOnClickListener {
            //密码显示或隐藏
            if (!showAndHideAgainPassword) {
                show_again_password_btn.setImageResource(R.drawable.show)
                showAndHideAgainPassword = true
                again_password_et.transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            } else {
                show_again_password_btn.setImageResource(R.drawable.hide)
                showAndHideAgainPassword = false
                again_password_et.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            again_password_et.setSelection(again_password_et.text.length)
        }
        register_select_tv.setOnClickListener {
            registerSelect()
        }
        agreement_check_img.setOnClickListener {
            // If the agreement has not been read, tapping the box opens the agreement page instead
            // of checking it. Unchecking the box also clears isReadAgreement, so checking it again
            // requires reading it again.
            if (isReadAgreement) {
                if (!isAgree) {
                    agreement_check_img.setImageResource(R.drawable.check)
                    isAgree = true
                } else {
                    agreement_check_img.setImageResource(R.drawable.uncheck)
                    isAgree = false
                    isReadAgreement = false
                }
            } else {
                val title = getString(R.string.user_agreement)
                WebActivity.start(this, "User_Agreement", title, true)
            }
        }
        btn_login_now.setOnClickListener {
            finish()
        }
        get_code_btn.setOnClickListener {
            // Validation is light: a phone number only has to pass PublicUtils.isNumber, and an
            // email only has to contain "@". The last argument is "2" in reset mode and "1" in
            // register and modify modes.
            account = account_et.text.toString()
            if (TextUtils.isEmpty(account)) {
                if (isPhoneRegister) {
                    Kit.showErrorToast(R.string.please_input_phone_number)
                } else {
                    Kit.showErrorToast(R.string.please_input_your_email)
                }
            } else {
                if (isPhoneRegister) {
                    if (!PublicUtils.isNumber(account)) {
                        Kit.showErrorToast(R.string.phone_number_error)
                    } else {
                        loginViewModel.getPhoneCode(account, phoneCode, if (type == 2) "2" else "1")
                    }
                } else {
                    if (!account.contains("@")) {
                        Kit.showErrorToast(R.string.email_error)
                    } else {
                        loginViewModel.getEmailCode(account, phoneCode, if (type == 2) "2" else "1")
                    }
                }
            }
        }
        btn_register.setOnClickListener {
            // Checks run in order: account, then code, then, outside modify mode, the passwords.
            // The first failure shows its toast and stops. A passing form only calls checkCode,
            // and the checkCodeResult observer does the real request.
            account = account_et.text.toString()
            code = code_et.text.toString()
            password = password_et.text.toString()
            againPassword = again_password_et.text.toString()
            if (TextUtils.isEmpty(account)) {
                if (isPhoneRegister) {
                    Kit.showErrorToast(R.string.please_input_phone_number)
                } else {
                    Kit.showErrorToast(R.string.please_input_your_email)
                }
            } else if (TextUtils.isEmpty(code)) {
                Kit.showErrorToast(R.string.please_enter_verification_code)
            } else {
                if (type == 3) {
                    loginViewModel.checkCode(account, code)
                } else {
                    if (checkPsw()) {
                        if (type == 1) {
                            //注册
                            if (isAgree) {
                                loginViewModel.checkCode(account, code)
                            } else {
                                val dialog = AgreementDesDialog(this)
                                dialog.show()
                            }
                        } else {
                            loginViewModel.checkCode(account, code)
                        }
                    }
                }
            }
        }
    }

    /**
     * The empty-field toasts come first, then the format rule, then the match check, so two
     * mismatched but invalid passwords report the format error.
     */
    private fun checkPsw(): Boolean {
        return if (TextUtils.isEmpty(password)) {
            Kit.showErrorToast(R.string.enter_a_new_password)
            false
        } else if (TextUtils.isEmpty(againPassword)) {
            Kit.showErrorToast(R.string.enter_the_new_password_again)
            false
        } else {
            if (!isPassword(password)) {
                Kit.showErrorToast(R.string.password_length_error)
                false
            } else if (password != againPassword) {
                Kit.showErrorToast(R.string.the_two_passwords_are_different)
                false
            } else {
                true
            }
        }
    }

    private fun registerSelect() {
        if (isPhoneRegister) {
            register_account_iv.setImageResource(R.drawable.email)
            register_select_tv.text = getString(R.string.phone_number_registration)
            account_et.hint = getString(R.string.please_input_your_email)
            account_et.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isPhoneRegister = false
        } else {
            register_account_iv.setImageResource(R.drawable.account_phone)
            register_select_tv.text = getString(R.string.email_registration)
            account_et.hint = getString(R.string.please_input_phone_number)
            account_et.inputType = InputType.TYPE_CLASS_NUMBER
            isPhoneRegister = true
        }
        setCountry()
    }

    private fun isPassword(str: String): Boolean {
        // Requires 6 to 20 ASCII letters or digits, not all digits and not all letters. For
        // example, "abc123" passes, "123456" and "abcdef" fail the lookaheads, and "abc_12" fails
        // the character class.
        val regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}\$"
        return str.matches(Regex(regex))
    }

    override fun initSubscribe() {
        // Phone and email code requests share resultObserver, because both lead to the same hint
        // and countdown.
        loginViewModel.getPhoneCodeResult.observe(this, resultObserver)
        loginViewModel.getEmailCodeResult.observe(this, resultObserver)

        //倒计时
        loginViewModel.countdownResult.observe(this) {
            // Each success value is the number of seconds left, shown as for example "59s" with
            // the button disabled. An error value ends the countdown and re-enables the button.
            it?.run {
                error?.run {
                    get_code_btn.isEnabled = true
                    get_code_btn.text = getString(R.string.get_code)
                }
                success?.run {
                    get_code_btn.isEnabled = false
                    get_code_btn.text = "${this}s"
                }
            }
        }

        // Reached only after a passed code check. Based on type and the current phone/email mode,
        // it sends one of six requests, each using the account, code, password and phoneCode
        // captured at click time.
        loginViewModel.checkCodeResult.observe(this) {
            it?.run {
                error?.run {
                    Kit.showErrorToast(this)
                }
                success?.run {
                    // Only register mode passes phoneCode along; reset sends no area code, and
                    // modify sends both the old and the new values.
                    if (type == 1) {
                        if (isPhoneRegister) {
                            loginViewModel.phoneRegister(code, account, password,"","",phoneCode)
                        } else {
                            loginViewModel.emailRegister(code, account, password,"","",phoneCode)
                        }
                    } else if (type == 2) {
                        //修改密码
                        if (isPhoneRegister) {
                            loginViewModel.phoneResetPassword(code, account, password)
                        } else {
                            loginViewModel.emailResetPassword(code, account, password)
                        }
                    } else {
                        //修改账户信息
                        if (isPhoneRegister) {
                            personalViewModel.modifyPhone(
                                oldAccount,
                                oldPhoneCode,
                                account,
                                phoneCode,
                                code
                            )
                        } else {
                            personalViewModel.modifyEmail(
                                oldAccount,
                                oldPhoneCode,
                                account,
                                phoneCode,
                                code
                            )
                        }
                    }
                }
            }
        }

        // All six final requests share registerResultObserver, which tells them apart only by
        // type.
        loginViewModel.phoneRegisterResult.observe(this, registerResultObserver)
        loginViewModel.emailRegisterResult.observe(this, registerResultObserver)

        loginViewModel.phoneResetPasswordResult.observe(this, registerResultObserver)
        loginViewModel.emailResetPasswordResult.observe(this, registerResultObserver)
        personalViewModel.modifyPhoneResult.observe(this, registerResultObserver)
        personalViewModel.modifyEmailResult.observe(this, registerResultObserver)
    }

    /**
     * Called when a verification code has been sent. It shows a hint naming phone or email, using
     * dialog action 0 so confirming does nothing, and starts the ViewModel's countdown, which
     * drives the button through countdownResult.
     */
    private val resultObserver =
        Observer<MyResult<Int>> {
            it?.run {
                error?.run {
                    Kit.showErrorToast(this)
                }
                success?.run {
                    val hint = getString(R.string.get_code_hint)
                    val text =
                        String.format(hint, getString(if (isPhoneRegister) R.string.phone_number else R.string.email))
                    showHintDialog(text, "", 0)
                    loginViewModel.startCountdown()
                }
            }
        }

    /**
     * Used for every final request. Errors become toasts. A success in modify mode ends with
     * dialog action 2, which signs the user out; register and reset end with action 1.
     */
    private val registerResultObserver = Observer<MyResult<Int>> {
        it?.run {
            error?.run {
                Kit.showErrorToast(this)
            }
            success?.run {
                if (type == 3) {
                    //修改账户信息
                    val savedAccount = SpUtils.getStringNotSp("account") ?: ""
                    // The stored account is overwritten only when it matches the account being
                    // modified, so changing some other account leaves the saved login alone.
                    if (savedAccount == oldAccount) {
                        //保存持久化数据
                        saveAccount()
                    }
                    Kit.showSuccessToast(R.string.successful_operation)
                    val text = getString(R.string.successfully_modified)
                    val hint = getString(R.string.log_in_now)
                    showHintDialog(text, hint, 2)
                } else {
                    //保存持久化数据
                    saveAccount()
                    // Register and reset always save the new account before picking their success
                    // text.
                    val text = getString(
                        if (type == 1) {
                            R.string.registration_success
                        } else {
                            R.string.password_reset_successfully
                        }
                    )
                    val hint = getString(R.string.log_in_now)
                    showHintDialog(text, hint, 1)
                }
            }
        }
    }

    /**
     *保存持久化数据
     */
    private fun saveAccount() {
        // The area code is skipped in reset mode (type 2), where phoneCode was cleared to empty
        // and would overwrite a stored code.
        SpUtils.putNotSp("account", account)
        if (type != 2) {
            SpUtils.putNotSp("phone_code", phoneCode)
        }
    }

    /**
     * 提示对话框
     */
    private fun showHintDialog(content: String, btnTv: String, type: Int) {
        // The type parameter shadows the activity's mode field and selects the confirm action: 0
        // does nothing, 1 posts CommonEvent(1), and 2 signs out first. Event 1 reaches
        // finish(event) and closes this screen. An empty btnTv keeps the dialog's own button text.
        val dialog = HintDialog(this)
        dialog.setContent(content)
        if (!TextUtils.isEmpty(btnTv)) {
            dialog.setBtnTv(btnTv)
        }
        dialog.setOnConfirmListener(object : HintDialog.OnConfirmListener {
            override fun onConfirm() {
                when (type) {
                    1 -> {
                        BusUtils.post(CommonEvent(1))
                    }
                    2 -> {
                        //修改成功  重新登录
                        AccountManagement.signOut(this@RegisterActivity)
                        BusUtils.post(CommonEvent(1))
                    }
                }
            }
        })
        dialog.show()
    }

    /**
     * Handles only the area picker launched with code 100. After phoneCode changes, setCountry()
     * redraws the label and, because the code is not empty, replaces the flag just set from the
     * locale. The chosen area is then broadcast as event 46.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            100 -> {
                if (resultCode == RESULT_OK && data != null) {
                    val areaBean = data.getSerializableExtra("data") as AreaBean
                    area_img.setImageDrawable(PublicUtils.getDrawable(this, areaBean.locale ?: ""))
                    phoneCode = areaBean.code.toString()
                    setCountry()
                    BusUtils.post(CommonEvent(46, areaBean))
                }
            }
        }
    }

    /**
     * Bus handler: event 1 closes the activity, and event 37 marks the agreement as both read and
     * agreed, checking the box.
     */
    @Subscribe
    fun finish(event: CommonEvent) {
        when (event.type) {
            1 -> {
                finish()
            }
            37 -> {
                agreement_check_img.setImageResource(R.drawable.check)
                isAgree = true
                isReadAgreement = true
            }
        }
    }


    companion object {
        private const val TAG = "RegisterActivity"
        /**
         * type: 1 register, 2 reset password, 3 modify account. accountType: 1 leaves setData() in
         * phone mode, any other value in email mode. account and phoneCode are the
         * current values; modify mode sends them as the old ones.
         */
        fun start(
            context: Context,
            type: Int,
            account: String,
            phoneCode: String,
            accountType: Int
        ) {
            // All five values travel as intent extras under the same keys init() reads.
            val intent = Intent(context, RegisterActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("account", account)
            intent.putExtra("phoneCode", phoneCode)
            intent.putExtra("accountType", accountType)
            context.startActivity(intent)
        }

    }
}
