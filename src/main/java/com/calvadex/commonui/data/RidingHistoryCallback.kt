/*
 * Delivers the ride history list to the listener. Code 200 parses the "data" array with Gson and
 * RidingHistoryTypeToken, and code 202 gives an empty list. Any other code goes to
 * ExceptionHandler.onFailure with the repository's context, and the listener is not called.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.RidingHistoryBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 * APP骑行历史数据
 * @param listener 请求结果回馈的接口
 */
class RidingHistoryCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<ArrayList<RidingHistoryBean>>,
    context: Context
) : MyCallBack(context) {

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "获得骑行历史数据 $jsonObject")
        try {
            val code = jsonObject.getInt("code")
            if (200 == code) {
                val array = jsonObject.getJSONArray("data")
                // RidingHistoryTypeToken keeps RidingHistoryBean as the element type at runtime,
                // so Gson builds those beans rather than generic maps.
                val list = Gson().fromJson<ArrayList<RidingHistoryBean>>(
                    array.toString(),
                    RidingHistoryTypeToken().type
                )
                listener.onSuccess(list)
            } else if (202 == code) {

                // Code 202 means there is no history, and it reaches the listener as success with
                // an empty list.
                listener.onSuccess(ArrayList<RidingHistoryBean>())
            } else {
                ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // A missing "code" or a "data" that is not an array lands here. The trace is printed
            // and the listener is not called.
            e.printStackTrace()
        }

    }
}
