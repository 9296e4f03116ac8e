/*
 * Handles the reply to a bind-device request and turns it into either a BindResult or an error
 * string resource for an OnResultListener. On a 200 code, the "data" object is serialised back to
 * a string and mapped onto BindResult with Gson. Codes 202 and 203 each map to their own message,
 * and all other codes go to ExceptionHandler.onFailure with the repository's context.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.BindResult
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class BindDeviceCallback : MyCallBack {

    private var listener: OnResultListener<BindResult>
    private var repository: DeviceRepository

    /**
     * The context goes to the superclass; the repository is used only for its context in the
     * fallback branch.
     */
    constructor(
        repository: DeviceRepository,
        listener: OnResultListener<BindResult>,
        context: Context
    ) : super(context) {
        this.listener = listener
        this.repository = repository
    }

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "绑定设备 $jsonObject")
        try {
            val code = jsonObject.getInt("code")
            if (code == 200) {
                // getJSONObject throws JSONException if "data" is absent or is not an object, so a
                // 200 reply with a null or array payload ends in the catch block without any
                // listener call.
                val data = jsonObject.getJSONObject("data")
                val result = Gson().fromJson(data.toString(), BindResult::class.java)
                listener.onSuccess(result)
            } else if (code == 202) {
                listener.onError(R.string.device_does_not_exist, null)
            } else if (code == 203) {
                listener.onError(R.string.device_has_been_bound, null)
            } else {
                ExceptionHandler.onFailure(repository.context, code , "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
