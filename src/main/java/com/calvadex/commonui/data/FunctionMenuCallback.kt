/*
 * Turns a function-menu reply into a list of FunctionMenuBean. After logging, the code field picks
 * the path: on 200 Gson parses the data array with FunctionMenuTypeToken, on 202 the listener gets
 * an empty list, and any other code goes to ExceptionHandler.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.FunctionMenuBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

class FunctionMenuCallback(
    private val repository: DeviceRepository,
    private val listener: OnResultListener<ArrayList<FunctionMenuBean>>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i(
            "DeviceRepository",
            "\u83b7\u53d6\u529f\u80fd\u83dc\u5355 $jsonObject"
        )
        try {
            // A bad or missing code throws JSONException, which ends up in the catch and leaves
            // the listener without a call.
            val code = jsonObject.getInt("code")
            when (code) {
                200 -> {
                    // Without the token's generic type Gson could not know the element class, so
                    // the elements would not come out as FunctionMenuBean.
                    val list = Gson().fromJson(
                        jsonObject.getJSONArray("data").toString(),
                        FunctionMenuTypeToken().type
                    ) as ArrayList<FunctionMenuBean>
                    listener.onSuccess(list)
                }
                202 -> {
                    // An empty result counts as success, so callers treat 202 as "nothing to
                    // show".
                    listener.onSuccess(ArrayList<FunctionMenuBean>())
                }
                else -> {
                    // The listener is not called on this path. The failure is handled only inside
                    // ExceptionHandler, with the repository's context.
                    ExceptionHandler.onFailure(repository.context,code,"DeviceRepository")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
