/*
 * Prepares process-wide services when the app starts: helpers are initialised first, saved login
 * values are copied from preferences into HttpBean, then Glide, Retrofit, push and crash reporting
 * are set up. On Android 8.0 and later it also registers two notification channels.
 */
package com.calvadex.commonui

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.multidex.MultiDex

import com.calvadex.commonutils.network.HttpBean
import com.calvadex.commonutils.network.RetrofitHttp
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.commonutils.utils.scan.ScanUtils
import com.calvadex.push.PushUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.soltavex.support.ble.BleModuleHelper

import java.io.InputStream

class App : Application() {

    companion object {
        /**
         * Set at the start of onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        Kit.init(this)
        SpUtils.init(this)
        ScanUtils.init(this)
        BleModuleHelper.init(this)
        BleModuleHelper.isDebug(false)
        // Kept after SpUtils.init so the preference store is set up before the saved token and
        // timestamp are read.
        HttpBean.token = SpUtils.getStringSp("sp_token")
        HttpBean.timestamp = SpUtils.getLongNotSp("encrypt_timestamp")
        initGlideHttps()
        RetrofitHttp.initServer()
        PushUtils.registerPush(this)
        PushUtils.initCrashReport(applicationContext)
        // Notification channels exist only from API 26, which also matches the @RequiresApi on the
        // helper below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(
                "use", "use",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            createNotificationChannel(
                "push", "push",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String, importance: Int) {
        // The id doubles as the visible name; creating a channel whose id already exists does not
        // add a second one, so running this on every launch is harmless.
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
        // by the time onCreate uses them.
        MultiDex.install(this)
    }

    private fun initGlideHttps() {
        try {
            // Routes Glide's URL loading through the OkHttp client from PublicUtils; if this
            // throws, the error is only printed and Glide keeps its default loader.
            val glide = Glide.get(this@App)
            glide
                .registry
                .replace(
                    GlideUrl::class.java,
                    InputStream::class.java,
                    OkHttpUrlLoader.Factory(PublicUtils.getSSLOkHttpClient())
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
