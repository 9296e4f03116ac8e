/*
 * Turns the reply to a delete-reminder request into an OnResultListener<Int> callback. When "code"
 * is 200, the integer "data" must equal 1 for onSuccess; otherwise operation_failed is reported.
 * Codes other than 200 are forwarded to ExceptionHandler.onFailure with the repository's context.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

class DeleteRemindCallback : MyCallBack {

    private var listener: OnResultListener<Int>
    private var repository: DeviceRepository

    /**
     * The context goes to MyCallBack; the repository is kept only for its context.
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
        LogUtils.i("DeviceRepository", "删除提醒 $jsonObject")
        try {
            val code = jsonObject.getInt("code")
            if (code == 200) {
                val result = jsonObject.getInt("data")
                // Example: {"code":200,"data":1} calls onSuccess(1), and any other data value,
                // such as 0, calls onError(R.string.operation_failed, null).
                if (result == 1) {
                    listener.onSuccess(result)
                } else {
                    listener.onError(R.string.operation_failed, null)
                }
            } else {
                ExceptionHandler.onFailure(repository.context, code , "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
