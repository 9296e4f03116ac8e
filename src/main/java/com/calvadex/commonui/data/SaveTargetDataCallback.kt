/*
 * Handles the server reply to saving target data in the same way as the report handler. Data is
 * read with getString, onSuccess fires only for code 200 with data "1", and other codes go to
 * ExceptionHandler.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

class SaveTargetDataCallback(private val repository: DeviceRepository, private val listener: OnResultListener<String>, context: Context): MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "保存骑行目标数据 $jsonObject")
        try {
            when (val code = jsonObject.getInt("code")) {
                200 -> {
                    // getString throws JSONException when data is absent, so such a reply ends in
                    // the catch below.
                    when (val data = jsonObject.getString("data")) {
                        "1" -> listener.onSuccess(data)
                    }
                }
                else -> ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
