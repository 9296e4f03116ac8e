/*
 * Turns the server reply for the notice list into an ArrayList<NewsBean> for the listener. Code
 * 200 parses the "data" array with Gson and NewsTypeToken, code 202 yields an empty list, and any
 * other code goes to ExceptionHandler.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.NewsBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 * 消息通知
 */
class NewsCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<ArrayList<NewsBean>>,
    context: Context
) : MyCallBack(context) {

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "获取消息通知 $jsonObject")
        try {
            val code = jsonObject.getInt("code")
            if (200 == code) {
                val array = jsonObject.getJSONArray("data")
                // The JSONArray is turned back into text so that Gson can read it. NewsTypeToken
                // supplies the full generic list type, which a plain class literal would lose to
                // erasure.
                val list = Gson().fromJson<ArrayList<NewsBean>>(array.toString(), NewsTypeToken().type)
                listener.onSuccess(list)
            } else if (202 == code) {
                // Code 202 counts as success with no items, so the caller gets an empty list
                // rather than an error.
                listener.onSuccess(ArrayList<NewsBean>())
            } else {
                // In this branch the listener gets no call; only the shared handler reacts, using
                // the repository's context.
                ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // A missing "code" or a non-array "data" prints a trace and reaches the listener's
            // onError.
            e.printStackTrace()
            listener.onError(R.string.operation_failed, null)
        }

    }
}
