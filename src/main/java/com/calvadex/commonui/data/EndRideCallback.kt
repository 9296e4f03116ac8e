/*
 * Handles the server's reply after ride data is uploaded. Codes 200 and 1200 both count as
 * success: they stop ride tracking for mac, empty the imei's stored record id, then give the
 * listener an EndRideBean. Code 300 reports operation_failed through onError. Other codes go to
 * ExceptionHandler. A JSON error only prints a trace.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.EndRideBean
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.utils.RideLocationUtils
import org.json.JSONException
import org.json.JSONObject

class EndRideCallback(
    private val repository: DeviceRepository,
    private val mac: String,
    private val imei: String,
    private val listener: OnResultListener<EndRideBean>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "上传骑行信息 " + jsonObject.toString())
        try {
            val resultCode = jsonObject.getInt("code")
            if (resultCode == 200 || resultCode == 1200) {
                // 200 和 1200 都视为上报成功：结束骑行并清除记录 id
                val timeStamp = if (jsonObject.has("timeStamp")) jsonObject.getLong("timeStamp") else 0L
                val extraData = if (jsonObject.has("extraData")) jsonObject.getInt("extraData") else 0
                // The ride is stopped and this imei's "recordId" entry emptied before the listener
                // is told, so both happen even if the listener throws.
                RideLocationUtils.stopRide(mac)
                LogUtils.i("DeviceRepository", "--------------  走了上传记录")
                SpUtils.putNotSp(imei + "recordId", "")
                // resultCode is passed through so the listener can tell 200 from 1200.
                listener.onSuccess(EndRideBean(resultCode, timeStamp, extraData))
            } else if (resultCode == 300) {
                // The second argument is null here, with only the string resource to show.
                listener.onError(R.string.operation_failed, null)
            } else {
                ExceptionHandler.onFailure(repository.context, resultCode, "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
