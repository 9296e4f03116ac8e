/*
 * Opens the APN edit dialog for AdvancedSettingsActivity once DeviceManager reports the device
 * operable. The dialog is prefilled with the activity's cached APN, user and password. A confirm
 * goes to ModifyApnConfirmListener, which reaches the activity through this listener.
 */
package com.calvadex.commonui.home

import android.view.View
import com.calvadex.commonui.dialog.ModifyAPNDialog
import com.calvadex.commonutils.utils.DeviceManager

internal class ModifyApnClickListener(val activity: AdvancedSettingsActivity) :
    View.OnClickListener {
    override fun onClick(view: View) {
        if (!DeviceManager.isOperable(activity, activity.deviceBean?.mac, false)) return
        val dialog = ModifyAPNDialog(activity)
        dialog.setApnTv(activity.apnStr)
        dialog.setUserTv(activity.apnUser)
        dialog.setPwdTv(activity.apnPassword)
        // 32 matches the array size that modifyAPN copies each field into.
        dialog.setByteLength(32)
        dialog.setOnConfirmListener(ModifyApnConfirmListener(this))
        dialog.show()
    }
}
