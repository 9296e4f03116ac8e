/*
 * Handles the server reply to sharing a device and turns it into one listener call. Code 200 means
 * the server answered, and the real result is the inner data value. Data 1 is success, while 202,
 * 203, 300 and 301 each map to their own error string. Any other data gives the generic failure
 * message, and other codes go to ExceptionHandler.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

class ShareDeviceCallback(private val repository: DeviceRepository, private val listener: OnResultListener<Int>, context: Context): MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "分享设备 $jsonObject")
        try {
            when (val code = jsonObject.getInt("code")) {
                200 -> {
                    when (val data = jsonObject.getInt("data")) {
                        1 -> listener.onSuccess(data)
                        // These error calls pass null as the second argument, as every error call
                        // in these handlers does.
                        202 -> listener.onError(R.string.account_does_not_exist, null)
                        203 -> listener.onError(R.string.user_exists, null)
                        300 -> listener.onError(R.string.cannot_share_thie_owner_of_the_lock, null)
                        301 -> listener.onError(R.string.share_cap, null)
                        else -> listener.onError(R.string.operation_failed, null)
                    }
                }
                else -> ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
