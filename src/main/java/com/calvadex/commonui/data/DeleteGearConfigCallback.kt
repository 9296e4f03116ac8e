/*
 * Handles the reply to a request that deletes a device's gear configuration. Unlike the other
 * delete callbacks, it never reads "data": a 200 code alone counts as success. Any other code is
 * given to ExceptionHandler.onFailure with the repository's context.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

class DeleteGearConfigCallback : MyCallBack {

    private var listener: OnResultListener<Int>
    private var repository: DeviceRepository

    /**
     * The context goes to MyCallBack; the repository is used only for its context.
     */
    constructor(
        repository: DeviceRepository,
        listener: OnResultListener<Int>,
        context: Context
    ) : super(context) {
        this.listener = listener
        this.repository = repository
    }

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "删除设备档位信息 $jsonObject")
        try {
            val code = jsonObject.getInt("code")
            if (code == 200) {
                // The value passed to onSuccess is the status code itself, so listeners always
                // receive 200 here, not a count or flag.
                listener.onSuccess(code)
            } else {
                ExceptionHandler.onFailure(repository.context, code , "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
