/*
 * Holds the session token and the last server timestamp, and builds AES-encrypted credentials of
 * the form value,seconds using AESUtil.PHONE_KEY. The seconds part is the larger of the device
 * clock and the server timeStamp that MyCallBack stores. For example, with timestamp 500 and clock
 * 400, 500 is sent.
 */
package com.calvadex.commonutils.network

import android.text.TextUtils
import com.calvadex.commonutils.utils.AESUtil
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils

object HttpBean {
    var token :String? = null
    var timestamp :Long = 0L

    fun getAESToken():String{
        var aesToken = ""
        // With no token, the result is an empty string instead of an encrypted value.
        if (!TextUtils.isEmpty(token)) {
            val sTime = System.currentTimeMillis() / 1000
            aesToken = if (timestamp < sTime) {
                AESUtil.aesEncrypt(token + "," + sTime, AESUtil.PHONE_KEY)
            } else {
                AESUtil.aesEncrypt(token + "," + timestamp, AESUtil.PHONE_KEY)

            }
        }
        return aesToken
    }

    fun getAESDeviceUUID():String{
        val sTime = System.currentTimeMillis() / 1000
        if (timestamp < sTime) {
            return AESUtil.aesEncrypt(PublicUtils.getUniqueId(Kit.context) + "," + sTime, AESUtil.PHONE_KEY)
        }
        return AESUtil.aesEncrypt(PublicUtils.getUniqueId(Kit.context) + "," + timestamp, AESUtil.PHONE_KEY)
    }
}
