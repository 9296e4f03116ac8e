/*
 * Reads ride statistics. Only code 200 reaches the listener, with the "data" object parsed by Gson
 * into a RideStatisticsBean. Every other code goes to ExceptionHandler.onFailure. Unlike the list
 * callbacks, there is no empty-result code.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonui.network.bean.RideStatisticsBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 * 获得骑行统计数据
 * @param listener 请求结果回馈的接口
 */
class RideStatisticsDataCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<RideStatisticsBean>,
    context: Context
) : MyCallBack(context) {

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "获得骑行统计数据 $jsonObject")
        try {
            val code = jsonObject.getInt("code")
            if (200 == code) {
                // getJSONObject throws JSONException if "data" is absent or is not an object, and
                // the catch below takes it.
                val data = jsonObject.getJSONObject("data")
                val statisticsBean = Gson().fromJson(
                    data.toString(),
                    RideStatisticsBean::class.java
                )
                listener.onSuccess(statisticsBean)
            } else {
                // Any non-200 code, including 202 or 300, ends here, and the listener gets no
                // call.
                ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // Only a trace is printed, and the listener is not called.
            e.printStackTrace()
        }

    }
}
