/*
 * Reads the device gear settings from a reply whose data object holds the list under the key "my".
 * Only code 200 reaches the listener. Every other code, including 202, goes to ExceptionHandler,
 * and JSON errors are only printed.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonui.network.bean.GearSettingBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

class GearConfigCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<ArrayList<GearSettingBean>>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i(
            "DeviceRepository",
            "\u83b7\u53d6\u8bbe\u5907\u6863\u4f4d\u4fe1\u606f $jsonObject"
        )
        try {
            val code = jsonObject.getInt("code")
            when (code) {
                200 -> {
                    // Unlike the list callbacks, data is an object here, and the array sits under
                    // its "my" field.
                    val orderJsonObj = jsonObject.getJSONObject("data")
                    // If "my" is absent, getJSONArray throws JSONException, so no result is
                    // delivered at all.
                    val gearSettingBeanList = Gson().fromJson(
                        orderJsonObj.getJSONArray("my").toString(),
                        GearConfigTypeToken().type
                    ) as ArrayList<GearSettingBean>
                    listener.onSuccess(gearSettingBeanList)
                }
                else -> {
                    // There is no empty-list case here: any non-200 code, 202 included, is routed
                    // to ExceptionHandler without notifying the listener.
                    ExceptionHandler.onFailure(repository.context,code,"DeviceRepository")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
