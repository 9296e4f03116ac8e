/*
 * Handles the server reply to an error code report by checking only the outer code. Code 200 is
 * success, every other code goes to ExceptionHandler, and no string resource is used.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

class ReportErrorCodeCallback(private val repository: DeviceRepository, private val listener: OnResultListener<Int>, context: Context): MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "上报蓝牙获取的错误信息(仅蓝牙仪表) $jsonObject")
        try {
            when (val code = jsonObject.getInt("code")) {
                // onSuccess receives the code, which is 200 in this branch.
                200 -> listener.onSuccess(code)
                else -> ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
