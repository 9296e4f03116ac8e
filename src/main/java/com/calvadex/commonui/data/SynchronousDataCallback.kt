/*
 * Reports the outcome of uploading app data. Only the reply's code is read. It maps to success
 * with the string "1", to an error, or to the shared failure handler.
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

class SynchronousDataCallback(private val repository: DeviceRepository, private val listener: OnResultListener<String>, context: Context): MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "同步上传App数据 $jsonObject")
        try {
            // Code 200 sends the fixed string "1" to onSuccess, and code 300 sends
            // R.string.operation_failed to onError. Any other code, for example 401, goes only to
            // ExceptionHandler.onFailure.
            when (val code = jsonObject.getInt("code")) {
                200 -> listener.onSuccess("1")
                300 -> listener.onError(R.string.operation_failed, null)
                else -> ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // Only a missing or unreadable "code" lands here, and the listener is not called.
            e.printStackTrace()
        }
    }
}
