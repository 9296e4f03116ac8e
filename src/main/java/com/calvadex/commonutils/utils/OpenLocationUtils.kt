/*
 * Checks whether the device location service is on and, when it is off, prompts the user with a
 * dialog leading to the system location settings.
 */
package com.calvadex.commonutils.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.calvadex.commonutils.R
import com.calvadex.commonutils.dialog.PromptDialog

object OpenLocationUtils {

    /**
     * True when the location service is on. Otherwise the user is asked to turn it on (confirming
     * opens the location settings) and false is returned.
     */
    fun isOpenLocation(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The compat call gives one answer across API levels.
        if (LocationManagerCompat.isLocationEnabled(locationManager)) {
            return true
        }
        val promptDialog = PromptDialog(context)
        promptDialog.setTitle(context.getString(R.string.hint))
        promptDialog.setContent(context.getString(R.string.open_location_hint))
        promptDialog.isShowCancel(true)
        promptDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
            override fun onConfirm() {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // Starting an activity from a non-Activity context without this flag throws, for
                // example when the application context is passed.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }

            override fun onCancel() {
            }
        })
        promptDialog.show()
        // This returns before the user answers, so callers must check again later, for example on
        // resume.
        return false
    }
}
