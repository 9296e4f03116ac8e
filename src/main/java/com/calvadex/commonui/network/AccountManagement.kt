/*
 * Keeps the signed-in account in SpUtils storage and ends or rebuilds the session. Both save
 * methods write the user fields, with phone, phone code and email going through putNotSp and the
 * rest through putSp. Only saveLoginInfo saves the token and sets HttpBean.token. signOut and
 * switchLanguage disconnect the device stored under current_device, start a screen and then call
 * ActivityCollector.finishAll; only signOut calls removeAllSp.
 */
package com.calvadex.commonui.network

import android.content.Context

import com.calvadex.commonui.R
import com.calvadex.commonui.dialog.RegisterSuccessDialog
import com.calvadex.commonui.home.MainActivity
import com.calvadex.commonui.login.LoginActivity
import com.calvadex.commonui.network.bean.LoginBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.HttpBean
import com.calvadex.commonutils.network.bean.User
import com.calvadex.commonutils.utils.ActivityCollector
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.SpUtils

/**
 *     desc   : 账号管理
 */

object AccountManagement {

    /**
     * Fields are read with user?., so a LoginBean with a null user still saves the token and
     * writes null for each user key. HttpBean.token is set to the same value as sp_token.
     */
    fun saveLoginInfo(loginBean: LoginBean) {
        SpUtils.putSp("sp_uid", loginBean.user?.id)
        SpUtils.putNotSp("sp_phone", loginBean.user?.phone)
        SpUtils.putNotSp("phone_code", loginBean.user?.phoneCode)
        SpUtils.putSp("sp_nickname", loginBean.user?.nickname)
        SpUtils.putSp("sp_note", loginBean.user?.note)
        SpUtils.putSp("sp_token", loginBean.token)
        SpUtils.putSp("sp_avatar", loginBean.user?.avatar)
        SpUtils.putSp("sp_gender", loginBean.user?.sex)
        SpUtils.putNotSp("sp_email", loginBean.user?.email)
        HttpBean.token = loginBean.token
    }

    /**
     * Uses the same keys as saveLoginInfo minus sp_token, so a profile refresh leaves the stored
     * token and HttpBean.token as they were.
     */
    fun saveUserInfo(user: User) {
        SpUtils.putSp("sp_uid", user.id)
        SpUtils.putNotSp("sp_phone", user.phone)
        SpUtils.putNotSp("sp_email", user.email)
        SpUtils.putNotSp("phone_code", user.phoneCode)
        SpUtils.putSp("sp_nickname", user.nickname)
        SpUtils.putSp("sp_note", user.note)
        SpUtils.putSp("sp_avatar", user.avatar)
        SpUtils.putSp("sp_gender", user.sex)
    }

    fun signOut(mContext: Context) {
        //退出当前连接的设备
        val deviceMac = SpUtils.getStringNotSp("current_device")
        // The MAC is read before removeAllSp runs. It is checked against both DeviceManager and
        // CalvadexBLEProxy, since the device may be connected through either.
        if (DeviceManager.isConnect(deviceMac)) {
            DeviceManager.disconnect(deviceMac)
        }
        if (CalvadexBLEProxy.isConnect(deviceMac)) {
            CalvadexBLEProxy.disconnect(deviceMac)
        }

        SpUtils.removeAllSp()
        LoginActivity.start(mContext)

        ActivityCollector.finishAll()
    }

    /**
     * Unlike signOut, this never calls removeAllSp, so the saved account and token stay in place.
     */
    fun switchLanguage(mContext: Context, skipType: Int) {
        //退出当前连接的设备
        val deviceMac = SpUtils.getStringNotSp("current_device")
        if (DeviceManager.isConnect(deviceMac)) {
            DeviceManager.disconnect(deviceMac)
        }
        if (CalvadexBLEProxy.isConnect(deviceMac)) {
            CalvadexBLEProxy.disconnect(deviceMac)
        }

        // A skipType of 1 returns to LoginActivity and posts CommonEvent(4, null); any other value
        // opens MainActivity.
        when (skipType) {
            1 -> {
                LoginActivity.start(mContext)
                BusUtils.post(CommonEvent(4, null))
            }

            else -> MainActivity.start(mContext)
        }
        ActivityCollector.finishAll()
    }

    /**
     * A BaseActivity whose isRunning() is false gets no dialog; any other Context skips this
     * check.
     */
    fun signOutDialog(context: Context) {
        if (context is BaseActivity) {
            if (!context.isRunning()) {
                return
            }
        }
        val dialog = RegisterSuccessDialog(context).apply {
            setLogoImg(R.drawable.logout_img)
            setBtnTv(context.getString(R.string.sign_out))
            setContentTv(context.getString(R.string.confirm_exit_login))
            setOnConfirmListener(object : RegisterSuccessDialog.OnConfirmListener {
                // Confirming runs the full signOut with this context.
                override fun onConfirm() {
                    signOut(context)
                }

                // Closing does nothing, so the session stays as it is.
                override fun onClose() {
                }

            })
        }
        dialog.show()
    }
}
