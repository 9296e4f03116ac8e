/*
 * Handles the server reply to the reminder switch by reading only the outer code, with no data
 * field. Code 200 is success, 300 is the generic failure message, and every other code goes to
 * ExceptionHandler.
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

class ReminderSwitchCallback(private val repository: DeviceRepository, private val listener: OnResultListener<Int>, context: Context): MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "提醒开关 $jsonObject")
        try {
            when (val code = jsonObject.getInt("code")) {
                // The success value passed on is the code itself, so the listener always receives
                // 200 here.
                200 -> listener.onSuccess(code)
                300 -> listener.onError(R.string.operation_failed, null)
                else -> ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
