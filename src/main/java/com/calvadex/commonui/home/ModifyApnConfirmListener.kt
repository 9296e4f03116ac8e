/*
 * Writes the values confirmed in the APN dialog to the device through modifyAPN and updates the
 * activity's cached strings. The APN is always passed on and shown in apn_tv. User and password
 * are written only when non-empty, so a blank entry keeps the earlier cached value.
 */
package com.calvadex.commonui.home

import android.text.TextUtils
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.dialog.ModifyAPNDialog

internal class ModifyApnConfirmListener(private val owner: ModifyApnClickListener) : ModifyAPNDialog.OnConfirmListener {
    override fun onConfirm(apn: String, user: String, pwd: String) {
        owner.activity.modifyAPN(apn, 0x83)
        owner.activity.apnStr = apn
        owner.activity.findViewById<TextView>(R.id.apn_tv)!!.text = owner.activity.apnStr

        if (!TextUtils.isEmpty(user)) {
            owner.activity.modifyAPN(user, 0xa3)
            owner.activity.apnUser = user
        }

        if (!TextUtils.isEmpty(pwd)) {
            owner.activity.modifyAPN(pwd, 0xc3)
            owner.activity.apnPassword = pwd
        }
    }

    override fun onClose() {}
}
