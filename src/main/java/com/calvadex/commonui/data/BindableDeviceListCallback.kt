/*
 * Parses the reply to a request for devices that can be bound and delivers an
 * ArrayList<DeviceBean> to the listener. A 200 code is decoded from the "data" array with Gson. A
 * 202 code yields an empty list rather than an error, and other codes go to
 * ExceptionHandler.onFailure.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject

class BindableDeviceListCallback : MyCallBack {

    private var listener: OnResultListener<ArrayList<DeviceBean>>
    private var repository: DeviceRepository

    /**
     * The context goes to MyCallBack; the repository supplies the context used in the fallback
     * branch.
     */
    constructor(
        repository: DeviceRepository,
        listener: OnResultListener<ArrayList<DeviceBean>>,
        context: Context
    ) : super(context) {
        this.listener = listener
        this.repository = repository
    }

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "获取可绑定设备列表 $jsonObject")
        try {
            val code = jsonObject.getInt("code")
            if (code == 200) {
                var deviceList = ArrayList<DeviceBean>()
                //解析数据
                val dataJSONObject = jsonObject.getJSONArray("data")
                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds DeviceBean objects rather than untyped maps; for "data":[] the
                // listener receives an empty list.
                deviceList = Gson().fromJson(
                    dataJSONObject.toString(), object : TypeToken<ArrayList<DeviceBean>>() {}.type
                )
                listener.onSuccess(deviceList)
            } else if (code == 202) {
                // 没有可绑定的设备时返回空列表
                listener.onSuccess(ArrayList())
            } else {
                // For codes other than 200 and 202, for example 500, no listener method is called
                // here, and reporting is left to ExceptionHandler.
                ExceptionHandler.onFailure(repository.context, code , "DeviceRepository")
            }
        } catch (e: JSONException) {
            // Reached when "code" is missing or "data" is not an array on a 200 reply; the
            // listener is not notified.
            e.printStackTrace()
        }
    }

}
