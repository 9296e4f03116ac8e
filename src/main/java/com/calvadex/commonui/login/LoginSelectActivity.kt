/*
 * Entry screen that offers login or registration. Opening it stores "1" under is_first in SpUtils.
 * Each button starts the next screen and then finishes this one.
 */
package com.calvadex.commonui.login

import android.content.Context
import android.content.Intent

import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils

import kotlinx.android.synthetic.main.activity_login_select.*

class LoginSelectActivity : BaseActivity() {

    companion object {
        private const val TAG = "LoginSelectActivity"

        fun start(context: Context) {

            val intent = Intent(context, LoginSelectActivity::class.java)
            context.startActivity(intent)

        }
    }

    override fun setLayoutViewId() = R.layout.activity_login_select

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, true)
        PublicUtils.setStatusBarView(this, login_select_status_bar)

        SpUtils.putNotSp("is_first", "1")
    }

    override fun initData() {

    }

    override fun initListener() {
        btn_login.setOnClickListener {
            LoginActivity.start(this)

            finish()
        }
        btn_register.setOnClickListener {
            LoginActivity.start(this)
            // LoginActivity is started first so that it sits beneath RegisterActivity. The call
            // uses mode 1 with an empty account and phone code, and 1 for phone entry.
            RegisterActivity.start(this, 1, "", "", 1)

            finish()
        }
    }
}
