/*
 * Wraps the community endpoints of Api in callback-style methods that return nothing and report
 * later through an OnResultListener. Each method builds its request arguments, creates an Api
 * service from RetrofitHttp.getRetrofit(0), and enqueues the call with an anonymous MyCallBack
 * bound to the stored context. In onSuccessful it reads the top-level "code" of the JSON reply:
 * 200 leads to reading "data" and calling the listener, and most other codes go to
 * ExceptionHandler.onFailure with no listener call. The methods share only the context and TAG, so
 * they can be called in any order.
 */
package com.calvadex.commonui.data

import android.content.Context
import android.text.TextUtils
import com.calvadex.commonui.R
import com.calvadex.commonui.network.Api
import com.calvadex.commonui.network.bean.DynamicDetailsBean
import com.calvadex.commonui.network.bean.RecommendBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.RetrofitHttp
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state beyond the context, which each MyCallBack and each ExceptionHandler.onFailure
 * call receives.
 */
class CommunityRepository(private val context: Context) {
    companion object {
        private const val TAG = "CommunityRepository"
    }

    /**
     * The status argument goes to Api.getDynamic as its own argument, while pageNo travels in the
     * map. For example, pageNo 3 sends {pageNo="3"}.
     */
    fun getDynamic(
        status: String,
        pageNo: Int,
        listener: OnResultListener<ArrayList<RecommendBean>>
    ) {
        val data = hashMapOf<String, String>()
        data["pageNo"] = pageNo.toString()

        val call = RetrofitHttp.getRetrofit(0)
            .create(Api::class.java)
            .getDynamic(status, data)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "获取推荐，关注动态列表 $jsonObject")

                try {
                    val code = jsonObject.getInt("code")
                    // Code 200 delivers the parsed list and 202 delivers an empty list. Any other
                    // code reaches only ExceptionHandler, so the listener gets neither onSuccess
                    // nor onError for it.
                    if (code == 200) {
                        val gson = Gson()
                        // The anonymous TypeToken keeps the element type RecommendBean at runtime.
                        // A plain ArrayList class would let Gson fill the list with generic maps
                        // instead of beans.
                        val resultData = gson.fromJson<ArrayList<RecommendBean>>(
                            jsonObject.getJSONArray("data").toString(),
                            object : TypeToken<ArrayList<RecommendBean>>() {}.type
                        )
                        listener.onSuccess(resultData)
                    } else if (code == 202) {
                        listener.onSuccess(arrayListOf())
                    } else {
                        ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    // A missing "code" or "data" key, or a wrong type for either, ends here. It is
                    // printed and reported through the listener's onError.
                    e.printStackTrace()
                    listener.onError(R.string.operation_failed, null)
                }
            }
        }.isShow(false, true))
    }

    /**
     * Unlike getDynamic, status goes into the parameter map next to pageNo. For example, status
     * "1" and pageNo 2 send {pageNo="2", status="1"} as the only argument.
     */
    fun getFriendsDynamic(
        status: String,
        pageNo: Int,
        listener: OnResultListener<ArrayList<RecommendBean>>
    ) {
        val data = hashMapOf<String, String>()
        data["pageNo"] = pageNo.toString()
        data["status"] = status

        val call = RetrofitHttp.getRetrofit(0)
            .create(Api::class.java)
            .getFriendsDynamic(data)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "获取好友动态列表 $jsonObject")

                try {
                    val code = jsonObject.getInt("code")
                    // Uses the same 200 / 202 / other split as getDynamic, so a 202 reply reaches
                    // the caller as an empty list.
                    if (code == 200) {
                        val gson = Gson()
                        val resultData = gson.fromJson<ArrayList<RecommendBean>>(
                            jsonObject.getJSONArray("data").toString(),
                            object : TypeToken<ArrayList<RecommendBean>>() {}.type
                        )
                        listener.onSuccess(resultData)
                    } else if (code == 202) {
                        listener.onSuccess(arrayListOf())
                    } else {
                        ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    listener.onError(R.string.operation_failed, null)
                }
            }
        }.isShow(false, true))
    }

    /**
     * 关注
     * @param userId 用户id
     * @param status 状态
     */
    fun attention(
        userId: String,
        status: String,
        listener: OnResultListener<Int>
    ) {
        // Success needs two checks: code 200 and a "data" integer equal to 1. A reply of
        // {"code":200,"data":0} becomes onError with operation_failed.
        val call = RetrofitHttp.getRetrofit(0)
            .create(Api::class.java)
            .attention(userId, status)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "关注 $jsonObject")

                try {
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        // getInt also accepts a numeric string such as "1". A non-numeric value
                        // throws JSONException into the catch below.
                        val resultData = jsonObject.getInt("data")  // 1-成功
                        if (resultData == 1) {
                            listener.onSuccess(resultData)
                        } else {
                            listener.onError(R.string.operation_failed, null)
                        }
                    } else {
                        ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(false, true))
    }

    fun deleteDynamic(id: String, listener: OnResultListener<Int>) {
        // Follows the attention pattern, but a 200 reply whose data is not 1 reports
        // failed_to_delete instead of operation_failed.
        val call = RetrofitHttp.getRetrofit(0)
            .create(Api::class.java)
            .deleteDynamic(id)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "删除动态 $jsonObject")

                try {
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        val resultData = jsonObject.getInt("data")  // 1-成功
                        if (resultData == 1) {
                            listener.onSuccess(resultData)
                        } else {
                            listener.onError(R.string.failed_to_delete, null)
                        }
                    } else {
                        ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(true, true))
    }

    /**
     * 点赞
     * @param id 动态id/回复id
     * @param status 状态
     */
    fun like(id: String, status: String, listener: OnResultListener<Int>) {
        // The same id/status pair goes straight to Api.like. The 200 plus data == 1 check matches
        // attention, and any other data value ends in onError with operation_failed.
        val call = RetrofitHttp.getRetrofit(0)
            .create(Api::class.java)
            .like(id, status)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "点赞 $jsonObject")

                try {
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        val resultData = jsonObject.getInt("data")  // 1-成功
                        if (resultData == 1) {
                            listener.onSuccess(resultData)
                        } else {
                            listener.onError(R.string.operation_failed, null)
                        }
                    } else {
                        ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(false, true))
    }

    fun releaseNews(
        clubId: String, content: String, imageId: String,
        address: String, gLat: Double, gLng: Double,
        isOpen: String, imageUrlList: String, widthAndHeight: String,
        listener: OnResultListener<Int>
    ) {
        // Only non-empty strings are added, so the server gets a missing key rather than an empty
        // value. For example, content "hi" with all other strings empty and zero coordinates sends
        // only {content="hi", isOpen=…}.
        val data = hashMapOf<String, String>()
        if (!TextUtils.isEmpty(clubId)) {
            data["clubId"] = clubId
        }
        if (!TextUtils.isEmpty(content)) {
            data["content"] = content
        }
        if (!TextUtils.isEmpty(imageId)) {
            data["imageId"] = imageId
        }
        if (!TextUtils.isEmpty(address)) {
            data["address"] = address
        }
        // Coordinates are sent as a pair and only when both are strictly greater than zero. gLat
        // 0.0 with gLng 120.5 drops both keys.
        if (gLat > 0 && gLng > 0) {
            data["gLat"] = gLat.toString()
            data["gLng"] = gLng.toString()
        }
        // isOpen is the one field added without a check, so it is sent even when empty.
        data["isOpen"] = isOpen
        if (!TextUtils.isEmpty(imageUrlList)) {
            data["imageUrlList"] = imageUrlList
        }
        if (!TextUtils.isEmpty(widthAndHeight)) {
            data["widthAndHeight"] = widthAndHeight
        }

        val call = RetrofitHttp.getRetrofit(0)
            .create(Api::class.java)
            .releaseNews(data)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "发布动态 $jsonObject")

                try {
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        // The result check matches attention: only data == 1 reaches onSuccess.
                        val resultData = jsonObject.getInt("data")  // 1-成功
                        if (resultData == 1) {
                            listener.onSuccess(resultData)
                        } else {
                            listener.onError(R.string.operation_failed, null)
                        }
                    } else {
                        ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(true, true))
    }

    fun getPersonalDynamic(
        userId: String,
        pageNo: Int,
        listener: OnResultListener<DynamicDetailsBean>
    ) {
        // Both userId and pageNo are always present. For example, userId "42" and pageNo 1 send
        // {userId="42", pageNo="1"}.
        val data = hashMapOf<String, String>()
        data["userId"] = userId
        data["pageNo"] = pageNo.toString()

        val call = RetrofitHttp.getRetrofit(0)
            .create(Api::class.java)
            .getPersonalDynamic(data)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "获取个人（好友）动态列表 $jsonObject")

                try {
                    val code = jsonObject.getInt("code")
                    // There is no 202 branch here, so a 202 reply goes to ExceptionHandler like
                    // any other non-200 code. "data" must be a JSON object; an array or missing
                    // key throws JSONException, which the catch turns into onError.
                    if (code == 200) {
                        val gson = Gson()
                        // Gson maps the whole "data" object onto DynamicDetailsBean in one step,
                        // so the caller receives one bean rather than a list.
                        val resultData = gson.fromJson(
                            jsonObject.getJSONObject("data").toString(),
                            DynamicDetailsBean::class.java
                        )
                        listener.onSuccess(resultData)
                    } else {
                        ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    listener.onError(R.string.operation_failed, null)
                }
            }
        }.isShow(false, true))
    }

    fun comment(
        dynamicId: String,
        content: String,
        listener: OnResultListener<String>
    ) {
        // Both keys are always sent, even when content is empty; this method does no emptiness
        // filtering, unlike releaseNews.
        val data = hashMapOf<String, String>()
        data["dynamicId"] = dynamicId
        data["content"] = content

        val call = RetrofitHttp.getRetrofit(0)
            .create(Api::class.java)
            .comment(data)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "评论 $jsonObject")

                try {
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        // getString also turns a numeric "data" into its text form, so the
                        // listener receives a String whether the server sent text or a number. A
                        // missing "data" key throws into the catch.
                        val resultData = jsonObject.getString("data")
                        listener.onSuccess(resultData)
                    } else {
                        ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(true, true))
    }

    fun reply(
        dynamicId: String, content: String,
        parentId: String, replyUser: String,
        listener: OnResultListener<String>
    ) {
        // Adds parentId and replyUser to the same two keys that comment sends. All four are always
        // present whatever their values, so the caller must supply the parent and reply target.
        val data = hashMapOf<String, String>()
        data["dynamicId"] = dynamicId
        data["content"] = content
        data["parentId"] = parentId
        data["replyUser"] = replyUser

        val call = RetrofitHttp.getRetrofit(0)
            .create(Api::class.java)
            .reply(data)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "回复 $jsonObject")

                try {
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        // The value of "data" is passed on unchanged, as in comment, with no check
                        // that it is non-empty.
                        val resultData = jsonObject.getString("data")
                        listener.onSuccess(resultData)
                    } else {
                        ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(true, true))
    }

    fun deleteCommentOrReply(id: String, listener: OnResultListener<Int>) {
        // Follows deleteDynamic: the id goes directly to Api.deleteCommentOrReply, and a 200 reply
        // whose data is not 1 reports failed_to_delete.
        val call = RetrofitHttp.getRetrofit(0)
            .create(Api::class.java)
            .deleteCommentOrReply(id)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG, "删除评论或回复 $jsonObject")

                try {
                    // Any code other than 200 reaches ExceptionHandler.onFailure, and the listener
                    // is left without a callback on that path.
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        val resultData = jsonObject.getInt("data")  // 1-成功
                        if (resultData == 1) {
                            listener.onSuccess(resultData)
                        } else {
                            listener.onError(R.string.failed_to_delete, null)
                        }
                    } else {
                        ExceptionHandler.onFailure(context, code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(true, true))
    }
}
