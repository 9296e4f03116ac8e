/*
 * Handles the reply to a combined Bluetooth unlock-and-lock upload. Code 200 with data 1 succeeds,
 * and code 200 with any other data fails with operation_failed. Other codes go to
 * ExceptionHandler, which is given the repository's context rather than the one passed to
 * MyCallBack.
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

class UploadBleUnlockAndLockCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<Int>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "上传蓝牙开关锁 " + jsonObject.toString())
        try {
            val resultCode = jsonObject.getInt("code")
            if (resultCode == 200) {
                val data = jsonObject.getInt("data")
                // Success requires data to equal exactly 1, so onSuccess always receives 1; data 0
                // or 2 leads to onError with a null second argument.
                if (data == 1) {
                    listener.onSuccess(data)
                } else {
                    listener.onError(R.string.operation_failed, null)
                }
            } else {
                ExceptionHandler.onFailure(repository.context, resultCode, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // A JSONException from either getInt call stops processing here, and the listener
            // receives neither onSuccess nor onError.
            e.printStackTrace()
        }
    }
}
