/*
 * Handles the server reply to a gear-configuration update by branching on the integer code. On 200
 * the listener receives the integer data, on 300 it receives the operation_failed string resource,
 * and any other code goes to ExceptionHandler with the repository's context.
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

class UpdateGearConfigCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<Int>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "修改设备档位信息 " + jsonObject.toString())
        try {
            // getInt throws JSONException if code is missing or not numeric, and the catch below
            // only prints the trace, so the listener gets no call.
            val resultCode = jsonObject.getInt("code")
            if (resultCode == 200) {
                listener.onSuccess(jsonObject.getInt("data"))
            } else if (resultCode == 300) {
                listener.onError(R.string.operation_failed, null)
            } else {
                ExceptionHandler.onFailure(repository.context, resultCode, "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
