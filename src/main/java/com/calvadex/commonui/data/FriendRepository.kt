/*
 * Wraps the friend-related HTTP calls. Each public method builds its request parameters, enqueues
 * an asynchronous call on the Api service from RetrofitHttp.getRetrofit(0), and reports back
 * through the caller's OnResultListener. Every response is read as a JSON object, and its "code"
 * field picks the outcome. On 200, "data" is either a JSON array that Gson turns into a typed
 * list, or an integer that must equal 1. Other codes go to ExceptionHandler.onFailure, except
 * where a method handles 202 itself. When a JSONException occurs, it is printed and the listener
 * is not called. The constructor's context is shared by every MyCallBack and every
 * ExceptionHandler call.
 */
package com.calvadex.commonui.data

import android.content.Context
import android.text.TextUtils
import com.calvadex.commonui.R
import com.calvadex.commonui.network.Api
import com.calvadex.commonui.network.bean.ApplicationBean
import com.calvadex.commonui.network.bean.FanBean
import com.calvadex.commonui.network.bean.FriendsBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.RetrofitHttp
import com.calvadex.commonutils.network.bean.User
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

/**公共模块获取好友资源类**/
class FriendRepository(private val context: Context){
    /**
     * TAG prefixes every log line and is passed to ExceptionHandler.onFailure on each non-success
     * code, so failures from this class carry the same label.
     */
    companion object{
        private const val TAG = "FriendRepository"
    }

    /**
     * 获得好友列表
     */
    fun getFriendsList(listener: OnResultListener<ArrayList<FriendsBean>>){
        // List fetches pass false as the first isShow argument, while the write operations and
        // queryFriends pass true; the second argument is true everywhere.
        RetrofitHttp.getRetrofit(0).create(Api::class.java)
            .getFriendsList()
            .enqueue(object: MyCallBack(context){
            override fun onSuccessful(jsonObject: JSONObject) {
                LogUtils.i(TAG,"获得好友列表 ${jsonObject}")
                try {
                    val code = jsonObject.getInt("code")
                    if (code == 200){
                        val gson = Gson()
                        var list = ArrayList<FriendsBean>()
                        // The anonymous TypeToken subclass keeps the generic
                        // ArrayList<FriendsBean> type available at runtime, which Gson needs to
                        // build typed elements; the empty list created on the line above is simply
                        // replaced by this result.
                        list = gson.fromJson(jsonObject.getJSONArray("data").toString(),object: TypeToken<ArrayList<FriendsBean>>(){}.type)
                        listener.onSuccess(list)
                    }else{
                        // Any code other than 200, including 202, is handed to the shared handler
                        // and the listener receives nothing, so callers waiting on onSuccess or
                        // onError get no callback here.
                        ExceptionHandler.onFailure(context,code,TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(false, true))
    }

    /**
     * 删除好友
     */
    fun deleteFriends(ids:String,listener: OnResultListener<Int>){
        // The ids string is sent unchanged under the single key "ids", so the caller is
        // responsible for whatever separator format the server expects for several friends.
        val map: MutableMap<String,String> = HashMap()
        map["ids"] = ids
        RetrofitHttp.getRetrofit(0).create(Api::class.java)
            .deleteFriends(map)
            .enqueue(object: MyCallBack(context){
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG,"删除好友 ${jsonObject}")
                    try {
                        val code = jsonObject.getInt("code")
                        if (code == 200){
                            // Only a data value of exactly 1 counts as success; for example data 0
                            // leads to onError with failed_to_delete. A missing or non-integer
                            // "data" makes getInt throw and lands in the catch below.
                            val result = jsonObject.getInt("data")
                            if (result == 1){
                                listener.onSuccess(result)
                            }else{
                                listener.onError(R.string.failed_to_delete,null)
                            }
                        }else{
                            ExceptionHandler.onFailure(context,code,TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 获得好友申请列表
     */
    fun getFriendsApplicationList(listener: OnResultListener<ArrayList<ApplicationBean>>){
        RetrofitHttp.getRetrofit(0).create(Api::class.java)
            .getFriendsApplicationList()
            .enqueue(object: MyCallBack(context){
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG,"获得好友申请列表 ${jsonObject}")
                    try {
                        val code = jsonObject.getInt("code")
                        if (code == 200){
                            val gson = Gson()
                            var list = ArrayList<ApplicationBean>()
                            list = gson.fromJson(jsonObject.getJSONArray("data").toString(),object: TypeToken<ArrayList<ApplicationBean>>(){}.type)
                            listener.onSuccess(list)
                        }else{
                            ExceptionHandler.onFailure(context,code,TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(false, true))
    }

    /**
     * 审核好友
     */
    fun moderateFriends(id:String,status:Int,listener:OnResultListener<Int>){
        // Unlike the map-based calls, id and status are passed to Api.moderateFriends as separate
        // arguments; the result check matches deleteFriends but reports operation_failed instead.
        RetrofitHttp.getRetrofit(0).create(Api::class.java)
            .moderateFriends(id, status)
            .enqueue(object: MyCallBack(context){
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG,"审核好友 ${jsonObject}")
                    try {
                        val code = jsonObject.getInt("code")
                        if (code == 200){
                            val result = jsonObject.getInt("data")
                            if (result == 1){
                                listener.onSuccess(result)
                            }else{
                                listener.onError(R.string.operation_failed,null)
                            }
                        }else{
                            ExceptionHandler.onFailure(context,code,TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 根据账号、手机号、用户id查询好友
     */
    fun queryFriends(account:String,uid:String,listener: OnResultListener<ArrayList<User>>){
        // Only non-empty values are added, so account "" with uid "42" sends just userId=42, and
        // two empty strings send an empty map. TextUtils.isEmpty also treats null as empty.
        val map = HashMap<String,String>()
        if (!TextUtils.isEmpty(account)){
            map["account"] = account
        }
        if (!TextUtils.isEmpty(uid)){
            map["userId"] = uid
        }
        RetrofitHttp.getRetrofit(0).create(Api::class.java)
            .queryFriends(map)
            .enqueue(object: MyCallBack(context){
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG,"根据账号,手机号,Uid查询好友 ${jsonObject}")
                    try {
                        val code = jsonObject.getInt("code")
                        if (code == 200){
                            val gson = Gson()
                            var list = ArrayList<User>()
                            list = gson.fromJson(jsonObject.getJSONArray("data").toString(),object: TypeToken<ArrayList<User>>(){}.type)
                            listener.onSuccess(list)
                        }else if (code == 202){
                            listener.onError(R.string.no_content_found,null)
                        }else{
                            ExceptionHandler.onFailure(context,code,TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))
    }

    /**
     * 添加好友
     */
    fun addFriends(friendsId:String,note:String,listener: OnResultListener<Int>){
        val map: MutableMap<String,String> = HashMap()
        // Both keys are always sent, even when note is an empty string, because no emptiness check
        // is made as in queryFriends.
        map["friendsId"] = friendsId
        map["note"] = note
        RetrofitHttp.getRetrofit(0).create(Api::class.java)
            .addFriends(map)
            .enqueue(object: MyCallBack(context){
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG,"添加好友 ${jsonObject}")
                    try {
                        val code = jsonObject.getInt("code")
                        if (code == 200){
                            val data =
                                jsonObject.getInt("data")
                            // Same rule as deletion: success requires data equal to 1, and any
                            // other integer is reported with operation_failed.
                            if (data == 1){
                                listener.onSuccess(data)
                            }else{
                                listener.onError(R.string.operation_failed,null)
                            }
                        }else{
                            ExceptionHandler.onFailure(context,code,TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(true, true))

    }
    /**
     * 获得粉丝，关注列表
     */
    fun getFanList(status:String,listener: OnResultListener<ArrayList<FanBean>>){
        // The status string is forwarded unchanged to Api.getFanList, and the same FanBean parsing
        // applies whichever list it selects.
        RetrofitHttp.getRetrofit(0).create(Api::class.java)
            .getFanList(status)
            .enqueue(object: MyCallBack(context){
                override fun onSuccessful(jsonObject: JSONObject) {
                    LogUtils.i(TAG,"获得粉丝，关注列表 ${jsonObject}")
                    try {
                        val code = jsonObject.getInt("code")
                        if (code == 200){
                            val gson = Gson()
                            var list = ArrayList<FanBean>()
                            list =
                                gson.fromJson(jsonObject.getJSONArray("data").toString(),object: TypeToken<ArrayList<FanBean>>(){}.type)
                            listener.onSuccess(list)
                        }else if (code == 202){
                            // A 202 code is mapped to a fresh empty list, so callers receive
                            // onSuccess and can show an empty list instead of an error.
                            listener.onSuccess(ArrayList())
                        }else{
                            ExceptionHandler.onFailure(context,code,TAG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }.isShow(false, true))
    }
}
