/*
 * Delivers the ride ranking list to the listener. Code 200 parses the "data" array with Gson and
 * RankingListTypeToken, and code 202 gives an empty list. Any other code goes to
 * ExceptionHandler.onFailure with the repository's context, and the listener is not called.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.RankingListBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 * APP骑行排行榜
 * @param listener 请求结果回馈的接口
 */
class RankingListCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<ArrayList<RankingListBean>>,
    context: Context
) : MyCallBack(context) {

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "获取排行榜列表 $jsonObject")
        try {
            val code = jsonObject.getInt("code")
            if (200 == code) {
                val array = jsonObject.getJSONArray("data")
                // The type token keeps RankingListBean as the element type at runtime. Without it,
                // Gson would fill the list with generic maps.
                val list = Gson().fromJson<ArrayList<RankingListBean>>(array.toString(), RankingListTypeToken().type)
                listener.onSuccess(list)
            } else if (202 == code) {
                // Code 202 is answered with an empty list, so callers can treat "no ranking" the
                // same way as an empty result.
                listener.onSuccess(ArrayList<RankingListBean>())
            } else {
                ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
            }
        } catch (e: JSONException) {
            // A missing "code" or a "data" that is not an array lands here. The trace is printed
            // and the listener is not called.
            e.printStackTrace()
        }

    }
}
