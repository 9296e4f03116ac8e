/*
 * Fetches the combined device list, own and shared, as one TotalDeviceBean parsed from the data
 * object. Code 200 is the only success path. Every other code goes to ExceptionHandler, and a
 * JSONException is printed without any callback.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.TotalDeviceBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

class NewDeviceListCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<TotalDeviceBean>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i(
            "DeviceRepository",
            "\u83b7\u53d6\u81ea\u5df1\u4e0e\u5206\u4eab\u7684\u8bbe\u5907\u5217\u8868 $jsonObject"
        )
        try {
            val code = jsonObject.getInt("code")
            when (code) {
                200 -> {
                    // data is read as a single object, not an array, because TotalDeviceBean wraps
                    // the lists itself.
                    val orderJsonObj = jsonObject.getJSONObject("data")
                    val totalDeviceBean = Gson().fromJson(
                        orderJsonObj.toString(),
                        TotalDeviceBean::class.java
                    ) as TotalDeviceBean
                    listener.onSuccess(totalDeviceBean)
                }
                else -> {
                    // Unlike the other list callbacks, 202 gets no empty-result case here, so it
                    // is treated as a failure and the listener gets no callback.
                    ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
