/*
 * Schedules a single wake-up broadcast of LOCATION_ALARM_ACTION three seconds ahead, and manages a
 * screen-dim wake lock and the battery-optimization exemption. The alarm manager and its
 * PendingIntent are kept in shared fields so cancelLocationAlarm can remove the pending alarm.
 * Each initLocationAlarm call cancels the previous alarm first, and repeating requires calling it
 * again. Apart from its ten-minute timeout, the wake lock ends only through releaseWakeLock, which
 * cancelLocationAlarm(true) also calls.
 */
package com.calvadex.commonutils.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object AuxiliaryLocationUtils {

    const val TAG = "AuxiliaryLocationUtils"

    const val LOCATION_ALARM_ACTION = "location_alarm_action"

    private var alarmManager: AlarmManager? = null

    private var sender: PendingIntent? = null

    //3s的定时器
    private const val timeInMillis = 3 * 1 * 1000L

    var isScreenOn = false

    private var wakeLock: PowerManager.WakeLock? = null

    var isAuxiliaryLocation = false


    // 开始计时做轨迹
    fun initLocationAlarm(context : Context){
        isAuxiliaryLocation = false

        cancelLocationAlarm(false)
        LogUtils.i(TAG,"------------------------  初始化辅助定位工具 ")

        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 and the same action give the same PendingIntent on each call; Android 12
        // and later require a mutability flag, so FLAG_IMMUTABLE is added there.
        sender = PendingIntent.getBroadcast(context, 0, Intent(LOCATION_ALARM_ACTION), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0)
        if (Build.VERSION.SDK_INT >= 19) {//API 19以上
            if (Build.VERSION.SDK_INT >= 23) {//API 23以上
                // From API 23 the exact alarm may fire even in Doze idle; with RTC_WAKEUP it is
                // due 3000 ms after the current wall-clock time and wakes the device.
                alarmManager?.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInMillis, sender)
            } else {//API 19以上
                alarmManager?.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInMillis, sender)
            }
        } else {//API 19以下
            alarmManager?.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInMillis, sender)
        }
    }

    fun cancelLocationAlarm(isEndRide : Boolean){
        LogUtils.i(TAG,"------------------------  停止辅助定位 ")

        sender?.let { alarmManager?.cancel(it) }
        if (isEndRide){
            releaseWakeLock()
        }

    }


    fun acquireWakeLock(context : Context) {
        LogUtils.i(TAG,"------------------------  获取电源锁，保持该服务在屏幕熄灭时仍然获取CPU时，保持运行 ")

        // Only one lock is held; calls while it is held do nothing. The timeout is 10 * 60 * 1000 =
        // 600000 ms, ten minutes.
        if (wakeLock?.isHeld != true) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // SCREEN_DIM_WAKE_LOCK keeps the screen on at low brightness, and
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:PostLocationService")
            wakeLock?.acquire(10 * 60 * 1000L)
        }
    }

    fun releaseWakeLock() {
        LogUtils.i(TAG,"------------------------  释放设备电源锁 ")

        if (wakeLock != null) {
            // A timed-out lock is no longer held, and releasing it would throw, so isHeld is
            // checked first.
            if (wakeLock!!.isHeld) wakeLock!!.release()
            wakeLock = null
        }
    }

    fun isIgnoringBattery(activity: Activity):Boolean{
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (Build.VERSION.SDK_INT >= 23) {
            return pm.isIgnoringBatteryOptimizations(activity.packageName)
        }
        // Battery optimizations start at API 23, so older devices count as exempt.
        return true
    }

    fun goIgnoringBatterySetting(context: Context){
        @SuppressLint("BatteryLife")
        if (Build.VERSION.SDK_INT >= 23) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.fromParts("package", context.packageName, null)
            context.startActivity(intent)
        }
    }
}
