/*
 * Requests a new token from the Retrofit instance returned by getRetrofit(0). On code 200 it
 * stores data.token in preferences under sp_token and in HttpBean.token, then hands it to the
 * listener. MyCallBack uses this to replay a call after code 105.
 */
package com.calvadex.commonutils.network

import android.content.Context
import com.calvadex.commonutils.utils.SpUtils
import org.json.JSONException
import org.json.JSONObject

object HandlerRefreshToken {

    fun refreshToken(context: Context, listener: OnResultListener<String>) {
            RetrofitHttp.getRetrofit(0).create(BaseApi::class.java)
                .refreshToken()
                .enqueue(object: MyCallBack(context) {
                    override fun onSuccessful(jsonObject: JSONObject) {
                        try {
                            val code = jsonObject.getInt("code")
                            if (code == 200) {
                                val token = jsonObject.getJSONObject("data").getString("token")
                                SpUtils.putSp("sp_token", token)
                                // Updating HttpBean.token here means getAESToken uses the new
                                // token for the replayed call. Non-200 codes go to
                                // ExceptionHandler, and onError is not called in this method.
                                HttpBean.token = token
                                listener.onSuccess(token)
                            } else {
                                ExceptionHandler.onFailure(
                                    context, code,
                                    ""
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }.isShow(false, true))
    }



}
