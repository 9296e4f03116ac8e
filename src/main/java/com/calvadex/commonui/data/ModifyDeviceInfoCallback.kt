/*
 * Maps the server reply to a device info change onto the given listener. Unlike the other handlers
 * here, 202 is checked on the outer code, not inside data, and sends the device-does-not-exist
 * message. Code 200 still needs data 1 for success, and any other data gives the generic failure
 * string.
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

class ModifyDeviceInfoCallback(private val repository: DeviceRepository, private val listener: OnResultListener<Int>, context: Context): MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "修改设备信息 $jsonObject")
        try {
            // Any code other than 200 and 202 goes to ExceptionHandler with the repository's
            // context.
            when (val code = jsonObject.getInt("code")) {
                200 -> {
                    when (val data = jsonObject.getInt("data")) {
                        1 -> listener.onSuccess(data)
                        else -> listener.onError(R.string.operation_failed, null)
                    }
                } 202 -> listener.onError(R.string.device_does_not_exist, null)
                else -> ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
