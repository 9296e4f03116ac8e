/*
 * Declares Retrofit endpoints for the map screens: fences, stores, GPS history, tracking, lock
 * info, find-car and routes, each returning a raw JSONObject call that the caller must enqueue or
 * execute.
 */
package com.calvadex.map.network

import org.json.JSONObject

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Path values such as imei, type, id and lockId are inserted into the URL, query maps add URL
 * parameters, and field maps become form body fields, which is why the POST methods using them are
 * FormUrlEncoded. getRoute uses the relative path json, so it resolves against the base URL of the
 * Retrofit instance that creates it.
 */
interface Api {
    /**
     * 设备围栏列表
     */
    @GET("user/enclosure/10001")
    fun getFenceList(@QueryMap params: Map<String, String>): Call<JSONObject>

    /**
     * 电子围栏详情
     */
    @GET("user/enclosure/10002/{id}")
    fun getFenceDetails(@Path("id") id: String): Call<JSONObject>

    /**
     * 新增电子围栏
     */
    @FormUrlEncoded
    @POST("user/enclosure/10003")
    fun addFence(@FieldMap params: Map<String, String>): Call<JSONObject>

    /**
     *删除电子围栏
     */
    @DELETE("user/enclosure/10005")
    fun deleteFence(@Query("ids") ids:String): Call<JSONObject>

    /**
     *门店列表
     */
    @GET("user/store/10001")
    fun getStoreList(@QueryMap params: Map<String, String>): Call<JSONObject>

    /**
     *获取GPS历史数据
     */
    @GET("user/trajectory/10014/{imei}")
    fun getDeviceGpsHistoryData(@Path("imei") imei:String,@QueryMap params: Map<String, String>): Call<JSONObject>
    /**
     * 设备追踪开关接口
     */
    @FormUrlEncoded
    @POST("user/scooter/10003/{imei}/{type}")
    fun trackingSwitch(@Path("imei") imei:String,@Path("type") type:String,@FieldMap params: Map<String, String>): Call<JSONObject>

    /**
     * 获取锁信息
     */
    @GET("user/lock/10007/{lockId}")
    fun getLockInfo(@Path("lockId") lockId:String): Call<JSONObject>

    /**
     * 寻车
     */
    @FormUrlEncoded
    @POST("user/scooter/10006/{imei}/{type}")
    fun findCar(@Path("imei") imei:String,@Path("type") type:String,@FieldMap params: Map<String, String>): Call<JSONObject>

    /**
     * 获取骑行路线
     */
    @GET("json")
    fun getRoute(@QueryMap params: Map<String, String>): Call<JSONObject>
}
