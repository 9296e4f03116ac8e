/*
 * Looks up one device by number, with the same branching as the MAC lookup. Code 200 parses data
 * into a DeviceBean, and 202 and 203 are reported as device_does_not_exist and
 * device_has_been_bound. Unlisted codes go to ExceptionHandler, and a JSON parse failure also
 * reports device_does_not_exist.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonui.R
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

class InfoByNumberCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<DeviceBean>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i(
            "DeviceRepository",
            "\u6839\u636enumber\u83b7\u53d6\u8bbe\u5907\u4fe1\u606f $jsonObject"
        )
        try {
            val code = jsonObject.getInt("code")
            when (code) {
                200 -> {
                    // A missing or non-object data value throws here, and the catch then reports
                    // the device as nonexistent.
                    val orderJsonObj = jsonObject.getJSONObject("data")
                    val deviceBean = Gson().fromJson(
                        orderJsonObj.toString(),
                        DeviceBean::class.java
                    ) as DeviceBean
                    listener.onSuccess(deviceBean)
                }
                202 -> {
                    // This onError call and the one in the catch below send the same resource, so
                    // a listener sees one message for both "not found" and "unreadable reply".
                    listener.onError(R.string.device_does_not_exist, null)
                }
                203 -> {
                    listener.onError(R.string.device_has_been_bound, null)
                }
                else -> {
                    // In this branch alone the listener stays silent, so any UI waiting on it gets
                    // no completion signal.
                    ExceptionHandler.onFailure(repository.context,code,"DeviceRepository")
                }
            }
        } catch (e: JSONException) {
            listener.onError(R.string.device_does_not_exist, null)
            e.printStackTrace()
        }
    }
}
