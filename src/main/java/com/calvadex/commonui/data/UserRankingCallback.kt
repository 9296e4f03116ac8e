/*
 * Handles the user ranking reply. On code 200 the data object is mapped by Gson into a
 * UserRankingBean, and on 202 an empty bean from the no-argument constructor is delivered instead.
 * Other codes go to ExceptionHandler with the repository's context, so the listener sees onSuccess
 * for both 200 and 202 and is never given onError.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonui.network.bean.UserRankingBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class UserRankingCallback (
    private val repository: DeviceRepository,
    private val listener: OnResultListener<UserRankingBean>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "用户排行榜数据 " + jsonObject.toString())
        try {
            val resultCode = jsonObject.getInt("code")
            if (resultCode == 200) {
                // getJSONObject throws JSONException when data is missing or is not an object,
                // which skips the listener entirely.
                val data: JSONObject = jsonObject.getJSONObject("data")
                val userRanking: UserRankingBean =
                    Gson().fromJson(data.toString(), UserRankingBean::class.java)
                listener.onSuccess(userRanking)
            } else if (resultCode == 202) {
                // Code 202 is treated as success with a default bean, so callers must handle an
                // empty ranking rather than an error.
                listener.onSuccess(UserRankingBean())
            } else {
                ExceptionHandler.onFailure(repository.context, resultCode, "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
