/*
 * Turns personal-account actions into calls on the Api service and reports each outcome through an
 * OnResultListener. Every public method takes the same path: it may build a String map of request
 * fields, gets the Api from RetrofitHttp.getRetrofit(0), and enqueues the call with a MyCallBack
 * bound to the stored Context. The callback then reads the response JSON's integer "code" and
 * branches on it. Code 200 yields data for onSuccess, a few methods map other codes to specific
 * onError messages, and every remaining code goes to ExceptionHandler.onFailure. The class keeps
 * no state between calls besides the Context, so the methods need no particular call order.
 */
package com.calvadex.commonui.data

import android.content.Context
import android.text.TextUtils
import com.calvadex.commonui.R
import com.calvadex.commonui.network.Api
import com.calvadex.commonui.network.AccountManagement
import com.calvadex.commonui.network.bean.AchievementBean
import com.calvadex.commonui.network.bean.MaintenanceBean
import com.calvadex.commonui.network.bean.MaintenanceDetailsBean
import com.calvadex.commonui.network.bean.PrivacySettingBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.RetrofitHttp
import com.calvadex.commonutils.network.bean.User
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only the Context that is handed to each MyCallBack and to ExceptionHandler.onFailure. Each
 * method creates its own Api instance and its own callback, so concurrent calls share no request
 * or response state.
 */
class PersonalRepository(private val context: Context) {

    companion object {
        /**
         * Log tag for every response dump in this class, and the tag passed to
         * ExceptionHandler.onFailure, so failures from all methods here are reported under one
         * name.
         */
        private const val TAG = "PersonalRepository"
    }

    /**
     * 获取用户信息
     */
    fun getUserInfo(isShow: Boolean, listener: OnResultListener<User>) {
        // Fetches the current user's profile. The caller's isShow is forwarded as the first
        // argument of MyCallBack.isShow; the second argument is fixed at true, here as in every
        // other method of this class.
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .getUserInfo()
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "获取用户信息 $jsonObject")
                    try {
                        // The response is read as {"code": n, "data": ...}. getInt throws
                        // JSONException if "code" is absent or not numeric, and that exception
                        // lands in the catch below rather than in a listener callback.
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                // Under code 200, "data" must be a JSON object. Its text is handed
                                // to Gson, which maps its keys onto User fields.
                                val user = Gson().fromJson(jsonObject.getJSONObject("data").toString(), User::class.java)
                                // This runs before listener.onSuccess, so the save has already
                                // happened by the time the listener receives the same User
                                // instance.
                                AccountManagement.saveUserInfo(user)
                                listener.onSuccess(user)
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        // JSON parsing errors end here. The stack trace is printed, and neither
                        // onSuccess nor onError is called for this request.
                        e.printStackTrace()
                    }
                }
            }.isShow(isShow, true))
    }

    /**
     * 修改用户信息
     */
    fun modifyUserInfo(
        nickname: String,
        sex: String,
        birthday: String,
        phoneCode: String,
        note: String,
        avatar: String,
        type: String,
        listener: OnResultListener<Int>
    ) {
        // Only non-empty arguments become request fields, so a caller changes one attribute by
        // passing "" for the rest. For example, nickname "Tom" with every other argument "" sends
        // just {nickname=Tom}. All seven fields follow the same check.
        val map = HashMap<String, String>()
        if (!TextUtils.isEmpty(nickname)) {
            map["nickname"] = nickname
        }
        if (!TextUtils.isEmpty(sex)) {
            map["sex"] = sex
        }
        if (!TextUtils.isEmpty(birthday)) {
            map["birthday"] = birthday
        }
        if (!TextUtils.isEmpty(phoneCode)) {
            map["phoneCode"] = phoneCode
        }
        if (!TextUtils.isEmpty(note)) {
            map["note"] = note
        }
        if (!TextUtils.isEmpty(avatar)) {
            map["avatar"] = avatar
        }
        if (!TextUtils.isEmpty(type)) {
            map["type"] = type
        }
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .modifyUserInfo(map)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "修改用户信息 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                // "data" is an integer flag. A value of 1 means the change was
                                // accepted and is passed to onSuccess. Any other value, such as 0,
                                // is reported as R.string.fail_to_edit with a null second
                                // argument.
                                val data = jsonObject.getInt("data")
                                if (data == 1) {
                                    listener.onSuccess(data)
                                } else {
                                    listener.onError(R.string.fail_to_edit, null)
                                }
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 修改登录密码
     */
    fun modifyPassword(
        oldPwd: String,
        newPwd: String,
        listener: OnResultListener<Int>
    ) {
        val map = HashMap<String, String>()
        // Both passwords are replaced by PublicUtils.md5 digests before they enter the map, so
        // only the digests are sent. If md5 returns null, the elvis operator substitutes an empty
        // string, which keeps the map's values non-null.
        map["oldPwd"] = PublicUtils.md5(oldPwd) ?: ""
        map["newPwd"] = PublicUtils.md5(newPwd) ?: ""
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .modifyPassword(map)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "修改密码 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = jsonObject.getInt("data")
                                if (data == 1) {
                                    listener.onSuccess(data)
                                } else {
                                    listener.onError(R.string.fail_to_edit, null)
                                }
                            }
                            // Code 202 from this endpoint is reported as
                            // R.string.old_password_error instead of going to ExceptionHandler. A
                            // 200 response whose data is not 1 still gives R.string.fail_to_edit.
                            202 -> {
                                listener.onError(R.string.old_password_error, null)
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 修改提醒开关
     */
    fun modifySettingSwitch(
        screenSwitch: String,
        lockPushSwitch: String,
        lowPoliceSwitch: String,
        encloserePoliceSwitch: String,
        listener: OnResultListener<Int>
    ) {
        // Same partial-update rule as modifyUserInfo: each switch is sent only when its argument
        // is non-empty. For example, a value for screenSwitch with "" for the other three sends a
        // single field.
        val map = HashMap<String, String>()
        if (!TextUtils.isEmpty(screenSwitch)) {
            map["screenSwitch"] = screenSwitch
        }
        if (!TextUtils.isEmpty(lockPushSwitch)) {
            map["lockPushSwitch"] = lockPushSwitch
        }
        if (!TextUtils.isEmpty(lowPoliceSwitch)) {
            map["lowPoliceSwitch"] = lowPoliceSwitch
        }
        if (!TextUtils.isEmpty(encloserePoliceSwitch)) {
            map["encloserePoliceSwitch"] = encloserePoliceSwitch
        }

        // Unlike the profile and password changes, this request passes false as the first argument
        // of isShow.
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .modifySettingSwitch(map)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "修改推送开关 $jsonObject")
                    try {
                        // There is no 202 branch here, so any code other than 200 goes straight to
                        // ExceptionHandler.onFailure with the Context and TAG.
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = jsonObject.getInt("data")
                                if (data == 1) {
                                    listener.onSuccess(data)
                                } else {
                                    listener.onError(R.string.fail_to_edit, null)
                                }
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(false, true))

    }

    /**
     * 修改通知开关
     */
    fun modifyNotifySwitch(
        appNotice: String,
        smsSwitch: String,
        emailSwitch: String,
        phoneSwitch: String,
        listener: OnResultListener<Int>
    ) {
        // Notification switches follow the same rule: empty arguments are omitted, so only the
        // switches the caller filled in reach the server.
        val map = HashMap<String, String>()
        if (!TextUtils.isEmpty(appNotice)) {
            map["appNotice"] = appNotice
        }
        if (!TextUtils.isEmpty(smsSwitch)) {
            map["smsSwitch"] = smsSwitch
        }
        if (!TextUtils.isEmpty(emailSwitch)) {
            map["emailSwitch"] = emailSwitch
        }
        if (!TextUtils.isEmpty(phoneSwitch)) {
            map["phoneSwitch"] = phoneSwitch
        }
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .modifyNotifySwitch(map)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "修改通知开关 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = jsonObject.getInt("data")
                                if (data == 1) {
                                    listener.onSuccess(data)
                                } else {
                                    listener.onError(R.string.fail_to_edit, null)
                                }
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(false, true))
    }

    /**
     * 获得平台邮箱
     */
    fun getFeedbackRecordEmail(
        listener: OnResultListener<String>
    ) {
        // Takes no parameters. On code 200 the "data" field is read with getString and handed to
        // onSuccess unchanged.
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .getFeedbackRecordEmail()
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "获得平台邮箱 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = jsonObject.getString("data")
                                listener.onSuccess(data)
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 用户反馈
     */
    fun userFeedback(
        title: String,
        content: String,
        listener: OnResultListener<Int>
    ) {
        // Title and content are always put in the map, even when empty, unlike the optional fields
        // of the settings methods.
        val map = HashMap<String, String>()
        map["title"] = title
        map["content"] = content

        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .userFeedback(map)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "用户反馈 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = jsonObject.getInt("data")
                                // A data flag other than 1 is reported with the generic
                                // R.string.operation_failed, not the fail_to_edit text used by the
                                // profile and switch updates.
                                if (data == 1) {
                                    listener.onSuccess(data)
                                } else {
                                    listener.onError(R.string.operation_failed, null)
                                }
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 获得成就列表
     */
    fun getAchievementList(listener: OnResultListener<ArrayList<AchievementBean>>) {
        // Fetches the achievement list, passing false as the first argument of isShow.
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .getAchievementList()
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "获得成就列表 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                // A TypeToken is needed because ArrayList<AchievementBean> loses
                                // its element type at runtime. With only ArrayList::class.java,
                                // Gson would fill the list with generic maps instead of
                                // AchievementBean objects.
                                val data = Gson().fromJson<ArrayList<AchievementBean>>(
                                    jsonObject.getJSONArray("data").toString(),
                                    object : TypeToken<ArrayList<AchievementBean>>() {}.type
                                )
                                listener.onSuccess(data)
                            }
                            // Code 202 is treated as an empty result, so the listener gets an
                            // empty ArrayList through onSuccess instead of an error. Callers
                            // therefore handle "none" and "some" through the same success path.
                            202 -> {
                                listener.onSuccess(ArrayList())
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(false, true))
    }

    /**
     * 验证账号密码
     */
    fun verifyAccount(
        account: String,
        password: String,
        phoneCode: String,
        listener: OnResultListener<Int>
    ) {
        // The account is sent as given and the password only as its md5 digest. phoneCode is added
        // only when non-empty, so a call with phoneCode "" sends just account and password.
        val map = HashMap<String, String>()
        map["account"] = account
        map["password"] = PublicUtils.md5(password) ?: ""
        if (!TextUtils.isEmpty(phoneCode)) {
            map["phoneCode"] = phoneCode
        }

        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .verifyAccount(map)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "验证账号 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = jsonObject.getInt("data")
                                if (data == 1) {
                                    listener.onSuccess(data)
                                } else {
                                    listener.onError(R.string.operation_failed, null)
                                }
                            }
                            // Here 202 means the credentials were rejected and is shown as
                            // R.string.wrong_password. A 200 response whose data is not 1 falls
                            // back to R.string.operation_failed.
                            202 -> {
                                listener.onError(R.string.wrong_password, null)
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 修改手机号
     */
    fun modifyPhone(
        oldPhone: String,
        oldPhoneCode: String,
        newPhone: String,
        newPhoneCode: String,
        code: String,
        listener: OnResultListener<Int>
    ) {
        // The old phone number and its code are optional, while newPhone, newPhoneCode and code
        // are always put in the map, even when empty. For example, with oldPhone and oldPhoneCode
        // both "", the request carries only the three new fields.
        val map = HashMap<String, String>()
        if (!TextUtils.isEmpty(oldPhone)) {
            map["oldPhone"] = oldPhone
        }
        if (!TextUtils.isEmpty(oldPhoneCode)) {
            map["oldPhoneCode"] = oldPhoneCode
        }
        map["newPhone"] = newPhone
        map["newPhoneCode"] = newPhoneCode
        map["code"] = code
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .modifyPhone(map)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "修改手机号 $jsonObject")
                    try {
                        // This local code holds the response status and shadows the code parameter
                        // inside the callback. The parameter was already copied into the map
                        // above, so the request is unaffected.
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = jsonObject.getInt("data")
                                if (data == 1) {
                                    listener.onSuccess(data)
                                } else {
                                    listener.onError(R.string.operation_failed, null)
                                }
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 修改邮箱
     */
    fun modifyEmail(
        oldEmail: String,
        oldPhoneCode: String,
        newEmail: String,
        newPhoneCode: String,
        code: String,
        listener: OnResultListener<Int>
    ) {
        // Mirrors modifyPhone: oldEmail and oldPhoneCode are optional, while newEmail, code and
        // newPhoneCode are always sent. The order of the puts does not matter because HashMap
        // keeps no insertion order.
        val map = HashMap<String, String>()
        if (!TextUtils.isEmpty(oldEmail)) {
            map["oldEmail"] = oldEmail
        }
        map["newEmail"] = newEmail
        map["code"] = code
        if (!TextUtils.isEmpty(oldPhoneCode)) {
            map["oldPhoneCode"] = oldPhoneCode
        }
        map["newPhoneCode"] = newPhoneCode
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .modifyEmail(map)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "修改邮箱 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = jsonObject.getInt("data")
                                if (data == 1) {
                                    listener.onSuccess(data)
                                } else {
                                    listener.onError(R.string.operation_failed, null)
                                }
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 获得保养或维修列表
     *
     * type  1保养  其他维修
     */
    fun getMaintenanceList(type: Int, listener: OnResultListener<ArrayList<MaintenanceBean>>) {
        // type 1 selects getMaintainanceList, and every other value, such as 0 or 2, selects
        // getRepairList. The if/else is an expression, so whichever call it returns gets the
        // single enqueue and callback below.
        if (type == 1) {
            RetrofitHttp
                .getRetrofit(0)
                .create(Api::class.java)
                .getMaintainanceList()
        } else {
            RetrofitHttp
                .getRetrofit(0)
                .create(Api::class.java)
                .getRepairList()
        }.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "获取维护列表 $jsonObject")
                try {
                    // Both list kinds share one parser, so either endpoint's "data" array is
                    // decoded into MaintenanceBean objects. As with achievements, 202 means an
                    // empty list.
                    when (val code = jsonObject.getInt("code")) {
                        200 -> {
                            val data = Gson().fromJson<ArrayList<MaintenanceBean>>(
                                jsonObject.getJSONArray("data").toString(),
                                object : TypeToken<ArrayList<MaintenanceBean>>() {}.type
                            )
                            listener.onSuccess(data)
                        }
                        202 -> {
                            listener.onSuccess(ArrayList())
                        }
                        else -> ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(false, true))
    }

    /**
     * 获得保养维修详情列表
     */
    fun getMaintainanceDetailsList(id: String, listener: OnResultListener<ArrayList<MaintenanceDetailsBean>>) {
        // The id is passed straight to the Api call with no checks here. Response handling matches
        // the other list methods, with 202 giving an empty list through onSuccess.
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .getMaintainanceDetailsList(id)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "获取维修详情列表 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = Gson().fromJson<ArrayList<MaintenanceDetailsBean>>(
                                    jsonObject.getJSONArray("data").toString(),
                                    object : TypeToken<ArrayList<MaintenanceDetailsBean>>() {}.type
                                )
                                listener.onSuccess(data)
                            }
                            202 -> {
                                listener.onSuccess(ArrayList())
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(false, true))
    }

    /**
     * 获取隐私设置
     */
    fun getPrivacySetting(
        listener: OnResultListener<PrivacySettingBean>
    ) {
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .getPrivacySetting()
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "获取隐私设置 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                // Gson maps the "data" object onto PrivacySettingBean. Unlike
                                // getUserInfo, the result is only delivered to the listener and is
                                // not saved in this method.
                                val data = Gson().fromJson(jsonObject.getJSONObject("data").toString(), PrivacySettingBean::class.java)
                                listener.onSuccess(data)
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 隐私设置
     */
    fun privacySetting(
        showDynamic: String,
        viewInfo: String,
        allowLikes: String,
        showAchievement: String,
        listener: OnResultListener<Int>
    ) {
        // Each privacy option is sent only when non-empty, so callers can change a single option.
        // For example, allowLikes "0" with the other three "" sends {allowLikes=0}.
        val map = HashMap<String, String>()
        if (!TextUtils.isEmpty(showDynamic)) {
            map["showDynamic"] = showDynamic
        }
        if (!TextUtils.isEmpty(viewInfo)) {
            map["viewInfo"] = viewInfo
        }
        if (!TextUtils.isEmpty(allowLikes)) {
            map["allowLikes"] = allowLikes
        }
        if (!TextUtils.isEmpty(showAchievement)) {
            map["showAchievement"] = showAchievement
        }

        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .privacySetting(map)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "隐私设置 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = jsonObject.getInt("data")
                                if (data == 1) {
                                    listener.onSuccess(data)
                                } else {
                                    listener.onError(R.string.operation_failed, null)
                                }
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 账号注销
     */
    fun accountCancellation(listener: OnResultListener<Int>) {
        // No request fields are sent. On success the listener receives the status code itself,
        // 200, because this method never reads "data".
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .accountCancellation()
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "账号注销 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                listener.onSuccess(code)
                            }
                            // Code 101 is reported as R.string.not_logged_in. Other codes besides
                            // 200 go to ExceptionHandler, as in the rest of the class.
                            101 -> {
                                listener.onError(R.string.not_logged_in, null)
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 语言切换通知服务器语言
     */
    fun languageSwitch(lang: String, listener: OnResultListener<Int>) {
        // The lang string is forwarded unchanged to Api.languageSwitch. The response follows the
        // same data == 1 convention as the update methods, and isShow gets false as its first
        // argument.
        RetrofitHttp
            .getRetrofit(0)
            .create(Api::class.java)
            .languageSwitch(lang)
            .enqueue(object : MyCallBack(context) {
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG, "语言切换通知服务器语言 $jsonObject")
                    try {
                        when (val code = jsonObject.getInt("code")) {
                            200 -> {
                                val data = jsonObject.getInt("data")
                                if (data == 1) {
                                    listener.onSuccess(data)
                                } else {
                                    listener.onError(R.string.operation_failed, null)
                                }
                            }
                            else -> ExceptionHandler.onFailure(context, code, TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(false, true))
    }
}
