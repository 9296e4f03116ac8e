/*
 * Handles the server's JSON reply that carries a ConfigKeyBean. Code 200 maps "data" onto the bean
 * and hands it to the listener. Any other code goes to ExceptionHandler with the repository's
 * context.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonui.network.bean.ConfigKeyBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class ConfigKeyCallback : MyCallBack {

    private var listener: OnResultListener<ConfigKeyBean>
    /**
     * Used only for its context in the failure branch.
     */
    private var repository: DeviceRepository

    constructor(
        repository: DeviceRepository,
        listener: OnResultListener<ConfigKeyBean>,
        context: Context
    ) : super(context) {
        this.listener = listener
        this.repository = repository
    }

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "获取配置加密key $jsonObject")
        try {
            val code = jsonObject.getInt("code")
            if (code == 200) {
                // data must be a JSON object, which Gson maps onto ConfigKeyBean. An array or
                // absent field throws, and the listener gets no callback.
                val data = jsonObject.getJSONObject("data")
                val deviceList = Gson().fromJson(data.toString(), ConfigKeyBean::class.java)
                listener.onSuccess(deviceList)
            } else {
                ExceptionHandler.onFailure(repository.context, code , "DeviceRepository")
            }
        } catch (e: JSONException) {
            // A missing or non-integer "code" also ends here. Only a trace is printed, and neither
            // the listener nor ExceptionHandler runs.
            e.printStackTrace()
        }
    }

}
