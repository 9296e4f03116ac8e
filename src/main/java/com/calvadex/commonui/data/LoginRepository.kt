/*
 * Wraps the account network calls that send SMS or email codes, check a code, register, reset a
 * password and log in, and also runs a 60-second resend countdown. Each public method builds a
 * string form map, creates an Api service from RetrofitHttp.getRetrofit(0) and enqueues the
 * request with an anonymous MyCallBack. That callback reads the JSON "code" field and reports to
 * an OnResultListener. Code requests go through handlerCode and register or reset replies go
 * through handlerData, while login parses its own reply. Unrecognised codes go to
 * ExceptionHandler.onFailure without calling the listener, and a JSONException is only printed, so
 * the listener then gets no callback either.
 */
package com.calvadex.commonui.data

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils

import com.calvadex.commonui.R
import com.calvadex.commonui.network.AccountManagement
import com.calvadex.commonui.network.Api
import com.calvadex.commonui.network.bean.LoginBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnCountdownListener
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.RetrofitHttp
import com.calvadex.commonutils.utils.AESUtil
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.push.PushUtils

import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only the Context, which is handed to MyCallBack, ExceptionHandler, PushUtils and
 * PublicUtils. Each public method returns at once and its result arrives later through the
 * listener it was given.
 */
class LoginRepository(private val context: Context) {

    /**
     * 获取手机验证码
     * phoneCode: 区号
     */
    fun getPhoneCode(phone: String, phoneCode: String, type: String, listener: OnResultListener<Int>) {
        // The map becomes the request's form fields; "industryId" is always sent as the fixed
        // string "1".
        val map: MutableMap<String, String> = HashMap()
        map["industryId"] = "1"
        // Only the two code-request methods encrypt the account with AESUtil before sending it;
        // checkCode, the register methods, the reset methods and login send the account as passed
        // in.
        val phoneKey = AESUtil.aesEncrypt(phone, AESUtil.PHONE_KEY)
        map["phone"] = phoneKey
        // TextUtils.isEmpty treats both null and "" as empty, so an empty area code leaves the key
        // out of the map entirely.
        if (!TextUtils.isEmpty(phoneCode)) {
            map["phoneCode"] = phoneCode
        }
        // The same type value is sent twice, once as the first argument of the Api call and once
        // inside the form map.
        map["type"] = type

        // A fresh Api service is created on every call; enqueue runs the request asynchronously,
        // and onSuccessful is invoked only when MyCallBack passes the response on.
        RetrofitHttp.getRetrofit(0).create(Api::class.java).getPhoneCode(type, map)
            .enqueue(
                object : MyCallBack(context) {
                    override fun onSuccessful(jsonObject: JSONObject) {
                        LogUtils.i(TAG, "获得短信验证码 $jsonObject")
                        this@LoginRepository.handlerCode(jsonObject, listener)
                    }
                }.isShow(true, true)
            )
    }

    /**
     * 获取邮箱验证码
     * phoneCode: 区号
     */
    fun getEmailCode(
        email: String,
        phoneCode: String,
        type: String,
        listener: OnResultListener<Int>
    ) {
        val map: MutableMap<String, String> = HashMap()
        map["industryId"] = "1"
        // The email is encrypted with the same PHONE_KEY that getPhoneCode uses for phone numbers.
        val emailKey = AESUtil.aesEncrypt(email, AESUtil.PHONE_KEY)
        map["email"] = emailKey
        if (!TextUtils.isEmpty(phoneCode)) {
            map["phoneCode"] = phoneCode
        }
        map["type"] = type

        RetrofitHttp.getRetrofit(0).create(Api::class.java).getEmailCode(type, map)
            .enqueue(
                object : MyCallBack(context) {
                    override fun onSuccessful(jsonObject: JSONObject) {
                        LogUtils.i(TAG, "获得邮箱验证码 $jsonObject")
                        this@LoginRepository.handlerCode(jsonObject, listener)
                    }
                }.isShow(true, true)
            )
    }

    /**
     * Maps a code-request reply to the listener. For example, {"code":200,"data":1} gives
     * onSuccess(5), where 5 is a fixed value and not read from the reply. {"code":200,"data":0}
     * gives fail_to_get, and codes 202, 203 and 205 give their own string resources. Any other
     * code goes to ExceptionHandler. If code is 200 but "data" is missing or not an int, getInt
     * throws, and the exception is caught and printed.
     */
    private fun handlerCode(jsonObject: JSONObject, listener: OnResultListener<Int>) {
        try {
            val code = jsonObject.getInt("code")
            if (code == 200) {
                val data = jsonObject.getInt("data")
                if (data == 1) {
                    // 发送成功
                    listener.onSuccess(5)
                } else {
                    // 获取失败
                    listener.onError(R.string.fail_to_get, null)
                }
            } else if (code == 202) {
                // 该账号不存在
                listener.onError(R.string.account_does_not_exist, null)
            } else if (code == 203) {
                // 用户已存在
                listener.onError(R.string.user_exists, null)
            } else if (code == 205) {
                // 已达到消息最大上限
                listener.onError(R.string.max_message_count, null)
            } else {
                ExceptionHandler.onFailure(context, code, TAG)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 校验验证码是否正确
     * account: 手机号或邮箱
     * code: 验证码
     */
    fun checkCode(account: String, code: String, listener: OnResultListener<Int>) {
        val map = HashMap<String, String>()
        if (account.contains("@")) {
            map["email"] = account
        } else {
            map["phone"] = account
        }
        map["code"] = code
        RetrofitHttp.getRetrofit(0).create(Api::class.java).checkCode(map)
            .enqueue(
                object : MyCallBack(context) {
                    override fun onSuccessful(jsonObject: JSONObject) {
                        LogUtils.i(TAG, "校验验证码是否有效 $jsonObject")
                        try {
                            // This local code shadows the verification-code parameter; from here
                            // on, code means the server's status code.
                            val code = jsonObject.getInt("code")
                            if (code == 200) {
                                val data = jsonObject.getInt("data")
                                if (data == 1) {
                                    // 验证码有效
                                    listener.onSuccess(data)
                                } else {
                                    // 验证码无效
                                    listener.onError(R.string.invalid_verification_code, null)
                                }
                            } else if (code == 204) {
                                // 验证码错误
                                listener.onError(R.string.invalid_verification_code, null)
                            } else {
                                ExceptionHandler.onFailure(context, code, TAG)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }.isShow(true, true)
            )
    }

    /**
     * 邮箱注册
     * phoneCode: 区号
     */
    fun emailRegister(
        code: String,
        email: String,
        password: String,
        nickname: String,
        avatar: String,
        phoneCode: String,
        listener: OnResultListener<Int>
    ) {
        val map: MutableMap<String, String> = HashMap()
        map["email"] = email
        // If PublicUtils.md5 returns null, an empty string is sent as the password instead of
        // leaving the key out.
        map["password"] = PublicUtils.md5(password) ?: ""
        if (!TextUtils.isEmpty(nickname)) {
            map["nickname"] = nickname
        }
        if (!TextUtils.isEmpty(avatar)) {
            map["avatar"] = avatar
        }
        // deviceType "1" and appType "2" are fixed strings, and login sends them too.
        map["deviceType"] = "1"
        // The push token is added only when PushUtils returns a non-empty value, so registration
        // still proceeds without one.
        val token = PushUtils.getToken(context)
        if (!TextUtils.isEmpty(token)) {
            map["deviceToken"] = token
        }
        // A null device id is sent as an empty string rather than omitted.
        map["deviceUUID"] = PublicUtils.getUniqueId(context) ?: ""
        map["locale"] = PublicUtils.getCurrentLanguage()
        map["appType"] = "2"
        // Unlike getPhoneCode and login, registration always sends phoneCode, even when it is
        // empty.
        map["phoneCode"] = phoneCode

        // The verification code travels as a separate Api argument, not inside the form map.
        RetrofitHttp.getRetrofit(0).create(Api::class.java).emailRegister(code, map)
            .enqueue(
                object : MyCallBack(context) {
                    override fun onSuccessful(jsonObject: JSONObject) {
                        LogUtils.i(TAG, "邮箱注册 $jsonObject")
                        this@LoginRepository.handlerData(jsonObject, listener)
                    }
                }.isShow(true, true)
            )
    }

    /**
     * 邮箱重置密码
     */
    fun emailResetPassword(
        code: String,
        email: String,
        password: String,
        listener: OnResultListener<Int>
    ) {
        // Password reset sends only the account and the hashed password, with no device or locale
        // fields.
        val map: MutableMap<String, String> = HashMap()
        map["email"] = email
        map["password"] = PublicUtils.md5(password) ?: ""
        RetrofitHttp.getRetrofit(0).create(Api::class.java).emailResetPassword(code, map)
            .enqueue(
                object : MyCallBack(context) {
                    override fun onSuccessful(jsonObject: JSONObject) {
                        LogUtils.i(TAG, "邮箱重置密码 $jsonObject")
                        this@LoginRepository.handlerData(jsonObject, listener)
                    }
                }.isShow(true, true)
            )
    }

    /**
     * 手机注册
     * phoneCode: 区号
     */
    fun phoneRegister(
        code: String,
        phone: String,
        password: String,
        nickname: String,
        avatar: String,
        phoneCode: String,
        listener: OnResultListener<Int>
    ) {
        val map: MutableMap<String, String> = HashMap()
        map["phone"] = phone
        map["password"] = PublicUtils.md5(password) ?: ""
        if (!TextUtils.isEmpty(nickname)) {
            map["nickname"] = nickname
        }
        if (!TextUtils.isEmpty(avatar)) {
            map["avatar"] = avatar
        }
        map["deviceType"] = "1"
        val token = PushUtils.getToken(context)
        if (!TextUtils.isEmpty(token)) {
            map["deviceToken"] = token
        }
        map["deviceUUID"] = PublicUtils.getUniqueId(context) ?: ""
        map["locale"] = PublicUtils.getCurrentLanguage()
        map["appType"] = "2"
        map["phoneCode"] = phoneCode

        RetrofitHttp.getRetrofit(0).create(Api::class.java).phoneRegister(code, map)
            .enqueue(
                object : MyCallBack(context) {
                    override fun onSuccessful(jsonObject: JSONObject) {
                        LogUtils.i(TAG, "手机注册 $jsonObject")
                        this@LoginRepository.handlerData(jsonObject, listener)
                    }
                }.isShow(true, true)
            )
    }

    /**
     * 手机重置密码
     */
    fun phoneResetPassword(
        code: String,
        phone: String,
        password: String,
        listener: OnResultListener<Int>
    ) {
        val map: MutableMap<String, String> = HashMap()
        map["phone"] = phone
        map["password"] = PublicUtils.md5(password) ?: ""
        RetrofitHttp.getRetrofit(0).create(Api::class.java).phoneResetPassword(code, map)
            .enqueue(
                object : MyCallBack(context) {
                    override fun onSuccessful(jsonObject: JSONObject) {
                        LogUtils.i(TAG, "手机重置密码 $jsonObject")
                        this@LoginRepository.handlerData(jsonObject, listener)
                    }
                }.isShow(true, true)
            )
    }

    /**
     * Shared reply handler for registration and password reset. For example, {"code":200,"data":1}
     * gives onSuccess(1), {"code":200,"data":0} gives operation_failed, and every other code goes
     * to ExceptionHandler with no listener call.
     */
    private fun handlerData(jsonObject: JSONObject, listener: OnResultListener<Int>) {
        try {
            val code = jsonObject.getInt("code")
            if (code == 200) {
                val data = jsonObject.getInt("data")
                if (data == 1) {
                    // 成功
                    listener.onSuccess(data)
                } else {
                    // 失败
                    listener.onError(R.string.operation_failed, null)
                }
            } else {
                ExceptionHandler.onFailure(context, code, TAG)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 登录
     * phoneCode: 区号
     */
    fun login(
        account: String,
        password: String,
        phoneCode: String,
        listener: OnResultListener<LoginBean>
    ) {
        val map: MutableMap<String, String> = HashMap()
        map["account"] = account
        map["password"] = PublicUtils.md5(password) ?: ""
        // Sends the string form of whatever CalendarUtils.getTimeZone() returns.
        map["timeZone"] = CalendarUtils.getTimeZone().toString()
        map["deviceType"] = "1"
        val token = PushUtils.getToken(context)
        if (!TextUtils.isEmpty(token)) {
            map["deviceToken"] = token
        }
        map["deviceUUID"] = PublicUtils.getUniqueId(context) ?: ""
        map["locale"] = PublicUtils.getCurrentLanguage()
        map["appType"] = "2"
        // Combines two version values as first(second). For example, if getVersionInfo returns
        // "1.2.0" for 2 and "15" for 1, the field is "1.2.0(15)".
        map["appVersion"] = PublicUtils.getVersionInfo(
            context,
            2
        ) + "(" + PublicUtils.getVersionInfo(
            context,
            1
        ) + ")"
        // Here phoneCode is optional: it is added only when non-empty.
        if (!TextUtils.isEmpty(phoneCode)) {
            map["phoneCode"] = phoneCode
        }

        RetrofitHttp.getRetrofit(0).create(Api::class.java).login(map)
            .enqueue(
                object : MyCallBack(context) {
                    override fun onSuccessful(jsonObject: JSONObject) {
                        LogUtils.i(TAG, "账号密码登录 $jsonObject")
                        try {
                            val code = jsonObject.getInt("code")
                            if (code == 200) {
                                // "data" must be a JSON object, or getJSONObject throws. It is
                                // turned back into a string so that Gson can map it onto
                                // LoginBean.
                                val data = jsonObject.getJSONObject("data").toString()
                                val loginBean = Gson().fromJson(data, LoginBean::class.java)
                                // The login info is stored before the listener is notified, so
                                // code run from onSuccess can already read the saved account.
                                AccountManagement.saveLoginInfo(loginBean)
                                listener.onSuccess(loginBean)
                            } else if (code == 202) {
                                // 用户名或者密码不正确
                                listener.onError(R.string.incorrect_username_or_password, null)
                            } else if (code == 239) {
                                // 区号错误
                                listener.onError(R.string.country_error, null)
                            } else {
                                ExceptionHandler.onFailure(context, code, TAG)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }.isShow(true, true)
            )
    }

    /**
     * Each call builds and starts a new 60-second timer that ticks every 1000 ms. The timer is not
     * stored, so this class never cancels it, and calling again runs a second timer alongside the
     * first.
     */
    fun countdown(listener: OnCountdownListener) {
        val countDown: CountDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates milliseconds to whole seconds; for example, 59,400 ms
                // left is reported as 59.
                listener.onTick(millisUntilFinished / 1000)
            }

            override fun onFinish() {
                listener.onFinish()
            }
        }
        countDown.start()
    }

    companion object {
        /**
         * Used as the log tag and passed to ExceptionHandler.onFailure on unrecognised codes.
         */
        private const val TAG = "LoginRepository"
    }
}
