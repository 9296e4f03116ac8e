/*
 * Base Retrofit callback: it dismisses the optional progress dialog, records the server timeStamp
 * into HttpBean, and dispatches on the body's code field. Code 105 refreshes the token and replays
 * a clone of the call, 106 replays it at once, and 209 goes to onFail(null). Every other code,
 * error codes included, reaches onSuccessful. Call isShow before enqueue, because it opens the
 * dialog and sets the flags that are read on completion.
 */
package com.calvadex.commonutils.network

import android.content.Context
import com.calvadex.commonutils.dialog.RequestDialog
import com.calvadex.commonutils.utils.SpUtils
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class MyCallBack(private val context: Context) : Callback<JSONObject> {

    private var isProgress = false
    private var isShowError = false

    fun isShow(isProgress: Boolean, isShowError: Boolean):MyCallBack {
        if (isProgress){
            RequestDialog.show(context)
        }
        this.isProgress = isProgress
        this.isShowError = isShowError
        return this
    }


    override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
        handlerResponse(call, response)
    }

    override fun onFailure(call: Call<JSONObject>, t: Throwable) {
        handlerFailure(t)
    }

    abstract fun onSuccessful(jsonObject: JSONObject)

    open fun onFail(t: Throwable?) {
    }


    /**
     * 请求返回正常
     * @param call
     * @param back
     */
    private fun handlerResponse(call: Call<JSONObject>, back: Response<JSONObject>) {
        if (isProgress){
            RequestDialog.dismiss(context)
        }
        // 返回正常.
        // 根据正确和错误的返回值，分别调用。
        val jsonObject = back.body()
        if (jsonObject != null) {
            try {
                val code = jsonObject.getInt("code")
                if (jsonObject.has("timeStamp")) {
                    val timeStamp = jsonObject.getLong("timeStamp")
                    SpUtils.putNotSp("encrypt_timestamp", timeStamp)
                    HttpBean.timestamp =timeStamp
                }
                // Replays re-enter handlerResponse, so a later 105 or 106 is handled the same way
                // again.
                if ((code == 105) ) {
                    reFreshToken(call) // token过期时，刷新Token。
                } else if (code == 106) {
                    // 重新请求
                    requestReset(call)
                } else if (code == 209) {
                    onFail(null)
                } else {
                    onSuccessful(jsonObject)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            // A null body, as Retrofit gives for a non-2xx status, is reported as code 500 when
            // errors are shown.
            if (isShowError){
                ExceptionHandler.onFailure(context, code = 500, "")
            }else{
                onFail(null)
            }
        }
    }

    /**
     * 请求错误
     * @param t 异常
     */
    private fun handlerFailure(t: Throwable) {
        if (isProgress){
            RequestDialog.dismiss(context)
        }
        if (isShowError){
            ExceptionHandler.serviceError(context, t)
        }else{
            onFail(t)
        }
    }


    /**
     * 重新发起请求
     * @param call
     */
    private fun requestReset(call: Call<JSONObject>) {
        // clone is needed because an executed Call cannot be enqueued again; the retry keeps this
        // callback's flags but does not open a new dialog.
        call.clone().enqueue(object : Callback<JSONObject> {
            override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
                handlerResponse(call, response)
                }

            override fun onFailure(call: Call<JSONObject>, t: Throwable) {
                    handlerFailure(t)
                }
            })
    }

    private fun reFreshToken(call: Call<JSONObject>) {
       // If the refresh does not return 200, the original call is not replayed, and neither
       // onSuccessful nor onFail runs.
       HandlerRefreshToken.refreshToken(context, object :OnResultListener<String>{
           override fun onSuccess(result: String) {
               requestReset(call)
           }
           override fun onError(id: Int, e: Throwable?) {
           }
       })
    }

    companion object {
        private const val TAG = "MyCallBack"
    }
}
