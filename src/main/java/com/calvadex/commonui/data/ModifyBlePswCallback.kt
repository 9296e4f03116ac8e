/*
 * Turns the server reply to a Bluetooth connection password change into one call on the given
 * listener. The outer code chooses between reading the inner data value (on 200) and passing the
 * code to ExceptionHandler. Data 1 is success, 502 maps to the device-not-connected message, and
 * any other data gives the generic failure string.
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

class ModifyBlePswCallback(private val repository: DeviceRepository, private val listener: OnResultListener<Int>, context: Context): MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "修改蓝牙连接密码 $jsonObject")
        try {
            when (val code = jsonObject.getInt("code")) {
                200 -> {
                    when (val data = jsonObject.getInt("data")) {
                        1 -> listener.onSuccess(data)
                        502 -> listener.onError(R.string.device_not_connected, null)
                        else -> listener.onError(R.string.operation_failed, null)
                    }
                } else -> ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // A missing or non-numeric code or data ends here, so the listener gets no call.
            e.printStackTrace()
        }
    }
}
