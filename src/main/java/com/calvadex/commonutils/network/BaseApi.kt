/*
 * Declares the Retrofit endpoints shared by this library, each returning a Call typed as
 * JSONObject. Callers enqueue these calls with a MyCallBack, which applies the code-based
 * handling.
 */
package com.calvadex.commonutils.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface BaseApi {

    @GET("product/function/10001")
    fun getFunctionMenu(@QueryMap params: MutableMap<String,String>): Call<JSONObject>

    @GET("login/10005")
    fun refreshToken(): Call<JSONObject>

    /**
     * 导航地图
     */
    @POST("getImage-new")
    fun getNavigationMapImg(@Body body: RequestBody): Call<JSONObject>

    /**
     * 导航地图(mapbox)
     */
    @POST("get-mapbox")
    fun getNavigationMapBoxImg(@Body body: RequestBody): Call<JSONObject>

    /**
     * Multipart upload: fileType fills the {type} path segment, token goes as a query parameter,
     * and the part may be null.
     */
    @Multipart
    @POST("user/uploadFile/image/{type}")
    fun uploadImage(
        @Path("type") fileType: String,
        @Query(value = "token") token: String,
        @Part part: MultipartBody.Part?
    ): Call<JSONObject>
}
