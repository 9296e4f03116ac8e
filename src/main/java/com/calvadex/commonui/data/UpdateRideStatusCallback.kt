/*
 * Handles the reply to a ride-status update by turning the integer data of a 200 reply into a
 * Boolean for the listener. Any other code goes to ExceptionHandler with the repository's context.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

class UpdateRideStatusCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<Boolean>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "修改骑行状态 " + jsonObject.toString())
        try {
            val resultCode = jsonObject.getInt("code")
            if (resultCode == 200) {
                val data = jsonObject.getInt("data")
                // Only data 1 maps to true; 0, 2 or any other number gives false, so the listener
                // cannot tell those values apart.
                listener.onSuccess(data == 1)
            } else {
                ExceptionHandler.onFailure(repository.context, resultCode, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // A missing code or data field ends here with no listener call.
            e.printStackTrace()
        }
    }
}
