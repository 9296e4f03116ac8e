/*
 * Lets the user change their password. The confirm button validates the three fields and asks the
 * personal view model to change the password. The observer of the view model's result then reports
 * the outcome: an error shows a toast, and a success shows a toast followed by a dialog whose
 * confirm button signs the user out. Three boolean flags record whether each password field
 * currently shows plain text. Each eye button flips its own flag, icon and transformation together
 * so the three stay in step.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.RegisterSuccessDialog
import com.calvadex.commonui.network.AccountManagement
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import kotlinx.android.synthetic.main.activity_modify_password.*

class ModifyPasswordActivity : BaseActivity() {

    // Created lazily on first access. ViewModelProvider keeps the same instance for this activity
    // across configuration changes.
    private val personalViewModel: PersonalViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))
            .get(PersonalViewModel::class.java)
    }

    companion object {
        private const val TAG = "ModifyPasswordActivity"
        /**
         * Opens the screen with no extras and no result request.
         */
        fun start(context: Context) {
            val starter = Intent(context, ModifyPasswordActivity::class.java)
            context.startActivity(starter)
        }
    }

    // Each flag is true after its eye button has switched the field to plain text, and false once
    // the button masks it again.
    private var showAndHideOldPassword = false
    private var showAndHideNewPassword = false
    private var showAndHideAgainNewPassword = false

    override fun setLayoutViewId(): Int {
        return R.layout.activity_modify_password
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.change_password)
    }

    override fun initData() {}

    override fun initListener() {
        show_old_password_btn.setOnClickListener {
            // While the field is masked, this switches to the show icon and
            // HideReturnsTransformationMethod, which displays the characters as typed.
            if (!showAndHideOldPassword) {
                show_old_password_btn.setImageResource(R.drawable.show)
                showAndHideOldPassword = true
                old_password_et.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                show_old_password_btn.setImageResource(R.drawable.hide)
                showAndHideOldPassword = false
                old_password_et.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Puts the cursor back at the end of the text after the transformation changes, so
            // typing continues after the last character.
            old_password_et.setSelection(old_password_et.text.length)
        }
        // Same toggle as the old-password field, using its own flag and field.
        show_new_password_btn.setOnClickListener {
            if (!showAndHideNewPassword) {
                show_new_password_btn.setImageResource(R.drawable.show)
                showAndHideNewPassword = true
                new_password_et.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                show_new_password_btn.setImageResource(R.drawable.hide)
                showAndHideNewPassword = false
                new_password_et.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            new_password_et.setSelection(new_password_et.text.length)
        }
        show_again_new_password_btn.setOnClickListener {
            if (!showAndHideAgainNewPassword) {
                show_again_new_password_btn.setImageResource(R.drawable.show)
                showAndHideAgainNewPassword = true
                again_new_password_et.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                show_again_new_password_btn.setImageResource(R.drawable.hide)
                showAndHideAgainNewPassword = false
                again_new_password_et.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            again_new_password_et.setSelection(again_new_password_et.text.length)
        }
        btn_confirm.setOnClickListener {
            // Surrounding spaces are trimmed. A field of only spaces counts as empty, and "
            // ab12cd  " is checked as "ab12cd".
            val oldPassword = old_password_et.text.toString().trim()
            val newPassword = new_password_et.text.toString().trim()
            val againNewPassword = again_new_password_et.text.toString().trim()
            // Checks run in order, and only the first failing one shows a toast: empty old, empty
            // new, empty repeat, new-password format, then mismatch. The old password is only
            // checked for being non-empty.
            when {
                TextUtils.isEmpty(oldPassword) -> Kit.showErrorToast(R.string.please_enter_the_old_password)
                TextUtils.isEmpty(newPassword) -> Kit.showErrorToast(R.string.please_enter_a_new_password)
                TextUtils.isEmpty(againNewPassword) -> Kit.showErrorToast(R.string.enter_the_new_password_again)
                !isPassword(newPassword) -> Kit.showErrorToast(R.string.password_length_error)
                newPassword != againNewPassword -> Kit.showErrorToast(R.string.the_two_passwords_are_different)
                else -> {
                    // Reached only when every check passes. The outcome arrives later through
                    // modifyPasswordResult.
                    personalViewModel.modifyPassword(oldPassword, newPassword)
                }
            }
        }
    }

    override fun initSubscribe() {
        // Bound to this activity's lifecycle, so results are delivered only while it is at least
        // started, and the observer is removed on destroy.
        personalViewModel.modifyPasswordResult.observe(this, Observer<MyResult<Int>> {
            // An error and a success value are each handled if present. A null result is ignored.
            it?.error?.let {err->
                Kit.showErrorToast(err)
            }
            it?.success?.let {suc ->
                Kit.showSuccessToast(R.string.successfully_modified)
                // Signing out happens only from the dialog's confirm button, not directly on
                // success.
                showModifySuccessDialog()
            }
        })
    }

    private fun showModifySuccessDialog() {
        // Reuses the registration success dialog, with its text and button label replaced for this
        // screen.
        val dialog = RegisterSuccessDialog(this)
        dialog.setOnConfirmListener(object : RegisterSuccessDialog.OnConfirmListener {
            override fun onConfirm() {
                // Confirming signs the user out, using this activity as the context. Closing the
                // dialog does nothing.
                AccountManagement.signOut(this@ModifyPasswordActivity)
            }

            override fun onClose() {}
        })
        dialog.setContentTv(getString(R.string.password_has_been_updated))
        dialog.setBtnTv(getString(R.string.re_register))
        dialog.show()
    }

    /**
     * 不能全是数字或全是字母，且密码包括数字和字母
     * 长度为6-20
     */
    fun isPassword(str: String): Boolean {
        // The two lookaheads reject strings that are all digits or all letters, and the character
        // class allows only ASCII letters and digits. For example, "abc123" passes; "123456" and
        // "abcdef" fail; "abc12" is too short; and "abc_123" fails on the underscore.
        return str.matches(Regex("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$"))
    }
}
