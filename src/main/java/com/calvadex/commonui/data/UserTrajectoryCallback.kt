/*
 * Handles the trajectory reply. On code 200 the data object is mapped by Gson into a
 * TrajectoryBean, and on 202 an empty bean from the no-argument constructor is delivered instead.
 * Other codes go to ExceptionHandler with the repository's context, so the listener gets onSuccess
 * for both 200 and 202 and no onError path exists.
 */
package com.calvadex.commonui.data

import android.content.Context
import com.calvadex.commonui.network.bean.TrajectoryBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class UserTrajectoryCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<TrajectoryBean>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "获取排行榜统计数据 " + jsonObject.toString())
        try {
            val resultCode = jsonObject.getInt("code")
            if (resultCode == 200) {
                // getJSONObject throws JSONException when data is absent or not an object, leaving
                // the listener without a call.
                val data: JSONObject = jsonObject.getJSONObject("data")
                val trajectorys: TrajectoryBean =
                    Gson().fromJson(data.toString(), TrajectoryBean::class.java)
                listener.onSuccess(trajectorys)
            } else if (resultCode == 202) {
                // Code 202 yields success with a default bean, so callers must treat an empty
                // TrajectoryBean as a valid result.
                listener.onSuccess(TrajectoryBean())
            } else {
                ExceptionHandler.onFailure(repository.context, resultCode, "DeviceRepository")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
