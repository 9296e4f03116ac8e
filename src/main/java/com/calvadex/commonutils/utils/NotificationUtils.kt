/*
 * Checks whether the app may post notifications and, through a prompt dialog, sends the user to
 * the system screen where they can be switched on.
 */
package com.calvadex.commonutils.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.calvadex.commonutils.R
import com.calvadex.commonutils.dialog.PromptDialog

object NotificationUtils {

    /**
     * Whether the user lets this app post notifications.
     */
    fun isNotificationEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Asks the user to allow notifications; confirming opens the app's notification settings.
     */
    fun checkNotification(activity: Activity) {
        val promptDialog = PromptDialog(activity)
        promptDialog.setTitle(activity.getString(R.string.hint))
        promptDialog.setContent(activity.getString(R.string.open_notification_hint))
        promptDialog.isShowCancel(true)
        promptDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
            override fun onConfirm() {
                // From API 26 the app's own notification page opens. Earlier versions open the
                // general app details page instead.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                } else {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                }
                // Started from the Activity itself, so no new-task flag is needed.
                activity.startActivity(intent)
            }

            override fun onCancel() {
            }
        })
        // The dialog always shows, so callers check isNotificationEnabled first.
        promptDialog.show()
    }
}
