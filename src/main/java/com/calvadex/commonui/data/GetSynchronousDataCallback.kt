/*
 * Turns the server's reply to the synchronous-data request into a listener call. Code 200 parses
 * "data" into a SynchronousDataBean, code 300 passes an empty bean, and any other code goes to
 * ExceptionHandler with the repository's context.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.SynchronousDataBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 * 获取同步数据
 * @param listener 请求结果回馈的接口
 */
class GetSynchronousDataCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<SynchronousDataBean>,
    context: Context
) : MyCallBack(context) {

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "获取同步数据 $jsonObject")
        try {
            val code = jsonObject.getInt("code")
            if (200 == code) {
                val data = jsonObject.getJSONObject("data")
                // Gson reads data's JSON text onto the bean by field name.
                val exerciseData = Gson().fromJson(
                    data.toString(),
                    SynchronousDataBean::class.java
                )
                listener.onSuccess(exerciseData)
            } else if (300 == code) {
                listener.onSuccess(SynchronousDataBean())
            } else {
                ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // A missing or mistyped "code" or "data" field ends up here, so neither the listener
            // nor ExceptionHandler is called.
            e.printStackTrace()
        }

    }
}
