/*
 * Keeps key/value settings in two private SharedPreferences files and offers typed put, get and
 * remove helpers for each. init must run before any other call, because it opens both files and
 * caches one Editor per file, and every later write reuses that Editor. The "Sp" methods work on
 * the SP_NAME file and the "NotSp" methods work on the SP_NOT_CLEAR_NAME file, so clearing one
 * store leaves the other intact. Every write ends with apply, which makes the new value readable
 * at once and saves it to disk in the background.
 */
package com.calvadex.commonutils.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * As a Kotlin object, it has one shared set of preferences and editors for the whole process.
 */
object SpUtils {


    /**
     * This is the file name of the store used by the Sp methods, which removeAllSp wipes.
     */
    const val SP_NAME = "save_name"
    /**
     * This is the file name of the store used by the NotSp methods, which only removeAllNotSp or
     * removeNotSp changes.
     */
    const val SP_NOT_CLEAR_NAME = "not_clear_name"
    /**
     * 是否第一次进入app
     */
    const val SP_IS_FIRST = "is_first"

    /**
     * token
     */
    const val SP_TOKEN = "sp_token"

    /**
     * 邮箱
     */
    const val SP_EMAIL = "sp_email"

    /**
     * 手机号
     */
    const val SP_PHONE = "sp_phone"

    /**
     * 国家区号
     */
    const val SP_PHONE_CODE = "phone_code"

    /**
     * 是否短信通知
     */
    const val SP_IS_SMS = "is_sms"

    /**
     * 是否邮件通知
     */
    const val SP_IS_MAIL = "is_mail"

    /**
     * 是否推送通知
     */
    const val SP_IS_PUSH = "is_push"

    /**
     * 切换服务器类型
     */
    const val SP_SERVER_TYPE = "server_type"

    /**
     * 切换语言
     */
    const val SP_LANGUAGE = "language"

    /**
     * 自动关机时间
     */
    const val SP_AUTO_SHUTDOWN_TIME = "%s_auto_shutdown_time"

    /**
     * 表示自动关机的最大时间
     */
    const val SP_MAX_AUTO_SHUTDOWN_TIME = "%s_max_auto_shutdown_time"

    /**
     * 当前选中的设备
     */
    const val SP_CURRENT_DEVICE = "current_device"

    /**
     * 是否长续航
     */
    const val SP_IS_LOW_POWER = "is_low_power"

    /**
     * 是否开启超时未骑提醒
     */
    const val SP_REST_REMINDER = "%s_rest_reminder"

    /**
     * 是否开启高续航定时时间
     */
    const val SP_IS_ALWAYS_ON = "is_always_on"

    /**
     * 高续航定时时间
     */
    const val SP_ALWAYS_ON_FLAG = "always_on_flag"

    /**
     * Keys without %s are used exactly as written.
     */
    const val SP_IS_CONNECT_GUIDE = "is_connect_guide"

    /**
     * 编码时间戳
     */
    const val SP_ENCRYPT_TIMESTAMP = "encrypt_timestamp"

    /**
     * 是否是英里
     */
    const val SP_IS_IT_MILE = "%s_is_it_mile"

    /**
     * 账号
     */
    const val SP_ACCOUNT = "account"

    /**
     * 是否解锁成功
     */
    const val SP_IS_UNLOCK_SUCCESS = "%s_is_unlock_success"

    /**
     * 是否锁车成功
     */
    const val SP_IS_LOCK_SUCCESS = "%s_is_lock_success"

    /**
     * 车辆的锁车状态
     */
    const val SP_LOCK_STATUS = "%s_lock_status"

    /**
     * 唯一标志用户id
     */
    const val SP_UID = "sp_uid"

    /**
     * 骑行状态
     */
    const val SP_RIDE_STATUS = "%s_ride_status"

    /**
     * Keys containing %s are templates, and the caller must fill the placeholder before use. For
     * example, formatting with "A1" gives "A1_ride_unlock_timestamp", so each filled value gets
     * its own entry.
     */
    const val SP_RIDE_UNLOCK_TIMESTAMP = "%s_ride_unlock_timestamp"

    /**
     * 骑行定位的mqtt是否连接
     */
    const val SP_RIDE_LOCATION_MQTT = "%s_ride_location_mqtt"

    /**
     * 骑行目标里程
     */
    const val SP_RIDE_TARGET_MILEAGE = "%s_ride_target_mileage"

    /**
     * 骑行目标时长
     */
    const val SP_RIDE_TARGET_TIME = "%s_ride_target_time"

    /**
     * 自定义昵称
     */
    const val SP_NICKNAME = "sp_nickname"

    /**
     * 自定义头像地址
     */
    const val SP_AVATAR = "sp_avatar"

    /**
     * 自定义性别
     */
    const val SP_GENDER = "sp_gender"

    /**
     * 自定义备注
     */
    const val SP_NOTE = "sp_note"

    /**
     * 是否开启告警
     */
    const val SP_IS_ALARM = "is_alarm"

    /**
     * 是否开启围栏
     */
    const val SP_IS_FENCE = "is_fence"

    /**
     * 是否解锁
     */
    const val SP_IS_UNLOCK = "is_unlock"

    /**
     * 是否开启围栏告警
     */
    const val SP_IS_OPEN_FENCE_ALARM = "%s_is_open_fence_alarm"

    /**
     * This is lateinit, so any helper called before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPreferences: SharedPreferences
    private lateinit var notClearPreferences: SharedPreferences
    /**
     * One cached Editor is shared by every Sp write, so each method puts and applies in one call.
     */
    private lateinit var mEditor: SharedPreferences.Editor
    private lateinit var notClearEditor: SharedPreferences.Editor

    /**
     * Calling this again replaces all four fields with new instances from the given context.
     */
    fun init(context: Context) {
        mPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        mEditor = mPreferences.edit()
        notClearPreferences = context.getSharedPreferences(SP_NOT_CLEAR_NAME, Context.MODE_PRIVATE)
        notClearEditor = notClearPreferences.edit()
    }

    /**
     * save String sp
     */
    fun putSp(key: String, value: String?) {
        // Passing a null value to putString removes the key, so a later getStringSp returns "".
        mEditor.putString(key, value)
        // apply also pushes any other change still pending on this shared editor.
        mEditor.apply()
    }

    /**
     * save Boolean sp
     */
    fun putSp(key: String, value: Boolean) {
        mEditor.putBoolean(key, value)
        mEditor.apply()
    }

    /**
     * save Long sp
     */
    fun putSp(key: String, value: Long) {
        mEditor.putLong(key, value)
        mEditor.apply()
    }

    /**
     * save Int sp
     */
    fun putSp(key: String, value: Int) {
        mEditor.putInt(key, value)
        mEditor.apply()
    }

    /**
     * save String notSp
     */
    fun putNotSp(key: String, value: String?) {
        notClearEditor.putString(key, value)
        notClearEditor.apply()
    }

    /**
     * save Boolean notSp
     */
    fun putNotSp(key: String, value: Boolean) {
        notClearEditor.putBoolean(key, value)
        notClearEditor.apply()
    }

    /**
     * save Long notSp
     */
    fun putNotSp(key: String, value: Long) {
        notClearEditor.putLong(key, value)
        notClearEditor.apply()
    }

    /**
     * save Int notSp
     */
    fun putNotSp(key: String, value: Int) {
        notClearEditor.putInt(key, value)
        notClearEditor.apply()
    }

    /**
     * get String sp
     */
    fun getStringSp(key: String): String? {
        // A missing key gives "", so callers cannot tell it apart from a stored empty string.
        return mPreferences.getString(key, "")
    }

    /**
     * get Boolean sp
     */
    fun getBooleanSp(key: String): Boolean {
        // A missing key gives false, which is the same as a stored false.
        return mPreferences.getBoolean(key, false)
    }

    /**
     * get Long sp
     */
    fun getLongSp(key: String): Long {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException.
        return mPreferences.getLong(key, 0)
    }

    /**
     * get Int sp
     */
    fun getIntSp(key: String): Int {
        // A missing key returns 0, so a stored 0 looks like an unset value.
        return mPreferences.getInt(key, 0)
    }

    /**
     * get String notSp
     */
    fun getStringNotSp(key: String): String? {
        // This reads from the not-clear file, so a value saved with putSp under the same key is
        // not seen here.
        return notClearPreferences.getString(key, "")
    }

    /**
     * get Boolean notSp
     */
    fun getBooleanNotSp(key: String): Boolean {
        return notClearPreferences.getBoolean(key, false)
    }

    /**
     * get Long notSp
     */
    fun getLongNotSp(key: String): Long {
        return notClearPreferences.getLong(key, 0)
    }

    /**
     * get Int notSp
     */
    fun getIntNotSp(key: String): Int {
        return notClearPreferences.getInt(key, 0)
    }

    /**
     * remove sp
     */
    fun removeSp(key: String) {
        // Removing a key that does not exist does nothing.
        mEditor.remove(key)
        mEditor.apply()
    }

    /**
     * remove notSp
     */
    fun removeNotSp(key: String) {
        notClearEditor.remove(key)
        notClearEditor.apply()
    }

    /**
     * remove all sp
     */
    fun removeAllSp() {
        // clear only empties the SP_NAME file, so values stored in the not-clear file stay.
        mEditor.clear()
        mEditor.apply()
    }

    /**
     * remove all notSp
     */
    fun removeAllNotSp() {
        // This empties the not-clear store, which no Sp method touches.
        notClearEditor.clear()
        notClearEditor.apply()
    }
}
