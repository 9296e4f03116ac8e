/*
 * Handles the server reply to a network unlock request with the same two-level check as the lock
 * handler. Outer code 200 leads to the inner data value, where 1 means success and anything else
 * the generic failure message. Other outer codes go to ExceptionHandler with the repository's
 * context.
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

class NetworkUnlockCallback(private val repository: DeviceRepository, private val listener: OnResultListener<Int>, context: Context): MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "网络开锁 $jsonObject")
        try {
            when (val code = jsonObject.getInt("code")) {
                200 -> {
                    when (val data = jsonObject.getInt("data")) {
                        // For example, a reply with code 200 and data 0 skips this branch and
                        // gives R.string.operation_failed.
                        1 -> listener.onSuccess(data)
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
