/*
 * Reads back the push token that MyFirebaseMessagingService saves, and reports a fixed app type.
 */
package com.calvadex.push

import android.content.Context
import com.calvadex.commonutils.utils.SpUtils

object PushUtils {

    fun registerPush(context: Context) {
    }

    fun initCrashReport(context: Context) {

    }

    fun getAppType(): Int {
        return 4
    }

    /**
     * 获取保存的推送token
     */
    fun getToken(context: Context): String {
        // Returns an empty string when no token has been saved yet.
        return SpUtils.getStringNotSp("pushToken") ?: ""
    }

}
