/*
 * Handles the server reply to starting a ride. On code 200 the extraData object is turned into a
 * LastRideDataBean with Gson and handed to the listener. Code 300 gives the generic failure
 * message, and other codes go to ExceptionHandler.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.LastRideDataBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class StartRideCallback(private val repository: DeviceRepository, private val listener: OnResultListener<LastRideDataBean>, context: Context): MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "开始骑行 $jsonObject")
        try {
            when (val code = jsonObject.getInt("code")) {
                200 -> {
                    // getJSONObject throws JSONException when extraData is missing or not an
                    // object, so the listener is not called.
                    val extraData = jsonObject.getJSONObject("extraData")
                    // The object is turned back into text because Gson parses the string, not the
                    // org.json tree.
                    val bean: LastRideDataBean = Gson().fromJson(extraData.toString(), LastRideDataBean::class.java)
                    listener.onSuccess(bean)
                }
                300 -> listener.onError(R.string.operation_failed, null)
                else -> ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
