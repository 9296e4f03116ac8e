/*
 * Runs as a started and bound foreground service. Each start command rebuilds a notification from
 * intent extras and posts it under one fixed id. Bound clients reach the instance through the
 * binder to start or stop a looping sound. The media player is the only state shared by
 * startMediaPlayer, stopMediaPlayer and onDestroy, which releases it.
 */
package com.calvadex.commonui.utils

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.calvadex.commonui.home.MainActivity
import com.calvadex.commonutils.R
import com.calvadex.commonutils.utils.LogUtils

class ForegroundService : Service() {

    companion object {
        private const val TAG = "ForegroundService"
    }


    private var title: String = ""
    private var content: String = ""
    private var appIcon: Int = 0

    /**
     * One binder is returned to every client, and its getService hands back this instance so
     * callers can call startMediaPlayer and stopMediaPlayer directly.
     */
    private val mBinder: IBinder = MyBinder()

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }


    override fun onCreate() {
        super.onCreate()
        LogUtils.i(TAG, "----------------- ForegroundService  onCreate() ")

    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras (e.g. a sticky restart with a null intent) fall back to an empty title
        // and content and the icon MainActivity passes.
        title = intent?.getStringExtra("title") ?: ""
        content = intent?.getStringExtra("content") ?: ""
        appIcon = intent?.getIntExtra("appIcon", 0) ?: 0
        // An id of 0 means the extra was absent or zero, so a real drawable is substituted because
        // the notification needs a valid small icon.
        if (appIcon == 0) {
            appIcon = R.drawable.about_icon
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // passed there and older versions get no flags.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            0
        } else {
            PendingIntent.FLAG_IMMUTABLE
        })

        val builder = NotificationCompat.Builder(this, "use")
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(appIcon)
        builder.setTicker(title)
        builder.setContentTitle(title)
        builder.setContentText(content)

        // A fixed id means repeated start commands replace the same notification instead of adding
        // new ones.
        val notificationId = 10000
        startForeground(notificationId, builder.build())
        return super.onStartCommand(intent, flags, startId)
    }


    private var mediaPlayer: MediaPlayer? = null

    public fun startMediaPlayer() {
        // Each call creates a fresh player and overwrites the field. MediaPlayer.create returns
        // null when the resource cannot be prepared, and the null checks below cover that case.
        mediaPlayer = MediaPlayer.create(this, R.raw.wu_sheng)

        if (mediaPlayer != null) {
            // Restarting from the completion listener replays the clip in a loop until
            // stopMediaPlayer clears the player.
            mediaPlayer!!.setOnCompletionListener {
                LogUtils.i(TAG, "-----------------  正在音乐循环播放。。。。 ")
                mediaPlayer?.start()
            }
        }

        mediaPlayer?.start()
    }


    public fun stopMediaPlayer() {
        // Nulling the field after release makes repeated calls harmless and lets startMediaPlayer
        // run again.
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // Releases the player so playback does not outlive the service.
        stopMediaPlayer()
    }


    inner class MyBinder : Binder() {
        fun getService(): ForegroundService {
            return this@ForegroundService
        }
    }


}
