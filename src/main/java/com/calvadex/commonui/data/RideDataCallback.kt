/*
 * Reads a single ride record from the reply. Code 200 parses the "data" object with Gson into a
 * RideDataBean, and code 300 hands the listener a default-constructed RideDataBean. Any other code
 * goes to ExceptionHandler.onFailure with the repository's context.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.RideDataBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 * 获取骑行数据
 * @param listener 请求结果回馈的接口
 */
class RideDataCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<RideDataBean>,
    context: Context
) : MyCallBack(context) {

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "获取骑行数据 " + jsonObject.toString())
        try {
            val code = jsonObject.getInt("code")
            if (200 == code) {
                val data = jsonObject.getJSONObject("data")
                // A plain class literal is enough here, because the result is a single object and
                // not a generic list.
                val exerciseData = Gson().fromJson(
                    data.toString(),
                    RideDataBean::class.java
                )
                listener.onSuccess(exerciseData)
            } else if (300 == code) {
                // Code 300 is answered with an empty bean rather than an error, so the listener's
                // onSuccess must cope with default field values.
                listener.onSuccess(RideDataBean())
            } else {
                ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // A missing "code" or a "data" that is not an object lands here. The trace is printed
            // and the listener is not called.
            e.printStackTrace()
        }

    }
}
