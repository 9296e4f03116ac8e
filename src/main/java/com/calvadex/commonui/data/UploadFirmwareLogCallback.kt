/*
 * Handles the reply to an upload of the firmware-upgrade process log. Code 200 with data 1 reaches
 * onSuccess, and code 200 with other data reaches onError with operation_failed. Every other code
 * goes to ExceptionHandler with the repository's context.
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

class UploadFirmwareLogCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<Int>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "上传升级固件过程日志 " + jsonObject.toString())
        try {
            val resultCode = jsonObject.getInt("code")
            if (resultCode == 200) {
                val data = jsonObject.getInt("data")
                // Only data 1 is accepted, so onSuccess always receives 1; data 0 gives
                // onError(R.string.operation_failed, null).
                if (data == 1) {
                    listener.onSuccess(data)
                } else {
                    listener.onError(R.string.operation_failed, null)
                }
            } else {
                ExceptionHandler.onFailure(repository.context, resultCode, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // A missing or non-integer code or data field stops here with only a printed trace.
            e.printStackTrace()
        }
    }
}
