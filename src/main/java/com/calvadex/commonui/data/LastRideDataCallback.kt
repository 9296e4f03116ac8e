/*
 * Fetches the most recent ride record as a LastRideDataBean. Code 200 parses the data object,
 * while 202 hands the listener a freshly constructed bean as a success. Any other code is passed
 * to ExceptionHandler, and JSON errors are only printed, so in those cases the listener is never
 * called.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.LastRideDataBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

class LastRideDataCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<LastRideDataBean>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i(
            "DeviceRepository",
            "\u83b7\u53d6\u6700\u8fd1\u4e00\u6761\u9a91\u884c\u6570\u636e $jsonObject"
        )
        try {
            val code = jsonObject.getInt("code")
            when (code) {
                200 -> {
                    // A JSONException thrown here, for missing or non-object data, is swallowed by
                    // the catch below.
                    val orderJsonObj = jsonObject.getJSONObject("data")
                    val lastRideDataBean = Gson().fromJson(
                        orderJsonObj.toString(),
                        LastRideDataBean::class.java
                    ) as LastRideDataBean
                    listener.onSuccess(lastRideDataBean)
                }
                202 -> {
                    // When there is no ride, the caller still gets success, with a
                    // no-argument-constructed bean instead of null, so it must inspect the bean's
                    // contents.
                    listener.onSuccess(LastRideDataBean())
                }
                else -> {
                    // The listener is not notified for codes other than 200 and 202.
                    ExceptionHandler.onFailure(repository.context,code,"DeviceRepository")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
