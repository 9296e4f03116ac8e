/*
 * Declares, as one Retrofit service, the HTTP calls the app makes to its backend. These cover
 * registration, login, verification codes and passwords; user settings; device binding, sharing,
 * lock and unlock reports, firmware and configuration; ride records and statistics; reminders;
 * friends, posts and comments; and messages and repair records. Each method only builds a
 * Call<JSONObject>: no request leaves until the caller runs execute() or enqueue(), and a Call
 * runs once, so a retry needs clone(). Every path is relative and is appended to the Retrofit
 * instance's base URL, which Retrofit requires to end in "/". Turning a body into a JSONObject
 * needs a converter registered on that Retrofit builder.
 */
package com.calvadex.commonui.network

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

interface Api {

    /**
     * 用户注册(手机号)
     */
    @FormUrlEncoded
    @POST("register/10003/{code}")
    fun phoneRegister(@Path("code") code: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 用户注册(邮箱)
     */
    @FormUrlEncoded
    @POST("register/10001/{code}")
    fun emailRegister(@Path("code") code: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 获取手机验证码
     */
    @FormUrlEncoded
    @POST("register/10005/{type}")
    fun getPhoneCode(@Path("type") type: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 获取邮箱验证码
     */
    @FormUrlEncoded
    @POST("register/10006/{type}")
    fun getEmailCode(@Path("type") type: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 校验手机或邮箱验证码
     */
    @FormUrlEncoded
    @POST("login/10006")
    fun checkCode(@FieldMap map: Map<String, String>): Call<JSONObject>


    /**
     * 用户登录
     */
    @FormUrlEncoded
    @POST("login/10001")
    fun login(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 邮箱重置密码
     */
    @FormUrlEncoded
    @POST("register/10002/{code}")
    fun emailResetPassword(@Path("code") code: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 手机号重置密码
     */
    @FormUrlEncoded
    @POST("register/10004/{code}")
    fun phoneResetPassword(@Path("code") code: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 获取用户信息
     */
    @GET("user/10001")
    fun getUserInfo(): Call<JSONObject>

    /**
     * 修改用户信息
     */
    @FormUrlEncoded
    @POST("user/10005")
    fun modifyUserInfo(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 修改手机号
     */
    @FormUrlEncoded
    @POST("user/10009")
    fun modifyPhone(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 修改邮箱
     */
    @FormUrlEncoded
    @POST("user/10010")
    fun modifyEmail(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 语言切换
     */
    @POST("user/10015/{lang}")
    fun languageSwitch(@Path("lang") lang: String): Call<JSONObject>

    /**
     * 修改密码
     */
    @FormUrlEncoded
    @POST("user/10004")
    fun modifyPassword(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 验证账号
     */
    @FormUrlEncoded
    @POST("user/10008")
    fun verifyAccount(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询设备列表
     */
    @GET("user/house/20000")
    fun getNewDeviceList(@Query("type") type: Int): Call<JSONObject>


    /**
     * 车构型配置上传
     */
    @FormUrlEncoded
    @POST("user/lockSet/10001")
    fun synchronousData(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询同步数据
     */
    @GET("user/lockSet/10004")
    fun getSynchronousData(@QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 修改蓝牙密码
     */
    @FormUrlEncoded
    @POST("user/smartHome/10010/{lockId}")
    fun modifyBlePsw(@Path("lockId") lockId: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 骑行里程上传
     */
    @FormUrlEncoded
    @POST("user/trajectory/10003")
    fun uploadRideInfo(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 车构型配置获取
     */
    @GET("user/lockSet/10005/{imei}")
    fun getGearConfig(@Path("imei") imei: String): Call<JSONObject>

    /**
     * 固件版本上传获取
     */
    @GET("user/firmware/10002")
    fun getNewestFirmware(
        @Query("addressOrVersion") addressOrVersion: String,
        @Query("productType") productType: String
    ): Call<JSONObject>

    /**
     * 获取最新固件
     */
    @FormUrlEncoded
    @POST("v2/user/lock/10003")
    fun getNewestFirmware2(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 固件升级进度上传
     */
    @FormUrlEncoded
    @POST("user/firmware/10003")
    fun uploadFirmwareLog(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 修改名称
     */
    @FormUrlEncoded
    @POST("user/smartHome/10005/{mac}")
    fun modifyDeviceInfo(@Path("mac") mac: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 取消分享给我的单车列表
     */
    @DELETE("user/share/lock/10004/{lockId}")
    fun deleteOtherShare(@Path("lockId") lockId: String): Call<JSONObject>

    /**
     * 用户账号注销
     */
    @DELETE("user/lock/20003")
    fun accountCancellation(): Call<JSONObject>

    /**
     * 用户反馈
     */
    @FormUrlEncoded
    @POST("user/feedbackRecord/10001")
    fun userFeedback(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询反馈邮箱
     */
    @GET("user/feedbackRecord/10002")
    fun getFeedbackRecordEmail(): Call<JSONObject>

    /**
     * 修改设置开关状态
     */
    @FormUrlEncoded
    @POST("user/10007")
    fun modifySettingSwitch(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 消息设置修改
     */
    @FormUrlEncoded
    @POST("user/10011")
    fun modifyNotifySwitch(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询消息设置开关
     */
    @GET("user/config/104/{type}")
    fun getConfigKey(@Path("type") type: String): Call<JSONObject>

    /**
     * 循迹开关
     */
    @FormUrlEncoded
    @POST("user/scooter/10003/{imei}/{type}")
    fun trackingSwitch(
        @Path("imei") imei: String, @Path("type") type: String,
        @FieldMap map: Map<String, String>
    ): Call<JSONObject>

    /**
     * 追踪开关
     */
    @POST("user/lock/10006/{lockId}/{tracking}")
    fun trackSwitch(@Path("lockId") lockId: String, @Path("tracking") tracking: String): Call<JSONObject>

    /**
     * 查询驾骑记录总数据
     */
    @GET("user/trajectory/10002/{imei}")
    fun getRideTotalData(@Path("imei") imei: String): Call<JSONObject>

    /**
     * 查询骑行记录分页列表
     */
    @GET("user/trajectory/10001/{imei}/{pageNo}")
    fun getRidingHistory(@Path("imei") imei: String, @Path("pageNo") pageNo: Int): Call<JSONObject>

    /**
     * 骑行记录删除
     */
    @DELETE("user/trajectory/10010")
    fun deleteRidingHistory(@QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 获取骑行记录详情
     */
    @GET("user/trajectory/20001/{imei}")
    fun getRideData(@Path("imei") imei: String, @QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 获取主页数据统计
     */
    @GET("user/trajectory/10005/{imei}/{type}/{timeType}")
    fun getRideStatisticsData(
        @Path("imei") imei: String, @Path("type") type: String,
        @Path("timeType") timeType: String, @QueryMap map: Map<String, String>
    ): Call<JSONObject>

    /**
     * 分享给朋友
     */
    @FormUrlEncoded
    @POST("user/lock/10012")
    fun shareDevice(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 分享列表
     */
    @GET("user/lock/10011/{mac}")
    fun getShareList(@Path("mac") mac: String): Call<JSONObject>

    /**
     * 手动解绑
     */
    @DELETE("user/lock/10014/{shareId}")
    fun deleteShare(@Path("shareId") shareId: String): Call<JSONObject>

    /**
     * 生成App闹钟
     */
    @FormUrlEncoded
    @POST("user/lockRemind/10002")
    fun addRemind(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询app闹钟列表
     */
    @GET("user/lockRemind/10001/{id}")
    fun getRemindList(@Path("id") id: String): Call<JSONObject>

    /**
     * 修改app闹钟开关
     */
    @FormUrlEncoded
    @POST("user/lockRemind/10004/{imei}")
    fun reminderSwitch(@Path("imei") imei: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * Sends a bodyless DELETE with the given id as the last path segment, so id "42" gives DELETE
     * <base>user/lockRemind/10003/42. The id is percent-encoded as a single segment, so a "/"
     * inside it is escaped instead of starting a new segment. This differs from deleteRemind2,
     * which takes a lock id and a type under 10007 instead of one id. Because the two methods have
     * different parameter lists, a call meant for one will not compile against the other.
     */
    @DELETE("user/lockRemind/10003/{id}")
    fun deleteRemind(@Path("id") id: String): Call<JSONObject>

    /**
     * app闹钟提醒
     */
    @FormUrlEncoded
    @POST("user/lockRemind/10006/{imei}")
    fun alarmBell(@Path("imei") imei: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询隐私设置列表
     */
    @GET("user/10013")
    fun getPrivacySetting(): Call<JSONObject>

    /**
     * 隐私设置修改
     */
    @FormUrlEncoded
    @POST("user/10012")
    fun privacySetting(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * Both arguments go into the query string, so pageNo "1" and type "2" give GET
     * <base>user/ranking/10001?pageNo=1&type=2. getRidingHistory and getNews take the page number
     * as an Int path segment. This method takes it as a String, so the caller must do the
     * conversion, and Retrofit sends the text unchanged apart from URL encoding. Kotlin's non-null
     * parameter types mean both keys are always present in the URL.
     */
    @GET("user/ranking/10001")
    fun getRankingList(@Query("pageNo") pageNo: String, @Query("type") type: String): Call<JSONObject>

    @GET("user/ranking/10002")
    fun userRanking(): Call<JSONObject>

    @FormUrlEncoded
    @POST("user/scooter/10001/{imei}")
    fun networkUnlock(@Path("imei") imei: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * Same request shape as networkUnlock, with only the numeric segment differing: imei "123"
     * gives POST <base>user/scooter/10002/123, and the map goes into the form body. Because both
     * methods take identical argument types, the compiler cannot catch a call made to the wrong
     * one of the pair. Only the chosen method name decides which of the two endpoints receives the
     * request.
     */
    @FormUrlEncoded
    @POST("user/scooter/10002/{imei}")
    fun networkLock(@Path("imei") imei: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 网络防盗
     */
    @FormUrlEncoded
    @POST("user/lockRemind/10005/{imei}")
    fun networkAntiTheftSwitch(@Path("imei") imei: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询功能菜单
     */
    @GET("product/function/10001")
    fun getFunctionMenu(@QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 消息列表查询
     */
    @GET("user/notify/101/{pageNo}")
    fun getNews(@Path("pageNo") pageNo: Int, @QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询设备成就列表
     */
    @GET("user/achievement/10002")
    fun getAchievementList(): Call<JSONObject>

    /**
     * 设备上锁上报
     */
    @FormUrlEncoded
    @POST("user/lock/10020/{date}/{number}")
    fun uploadBleLock(
        @Path("date") date: String,
        @Path("number") number: String,
        @FieldMap map: Map<String, String>
    ): Call<JSONObject>

    /**
     * 设备开锁上报
     */
    @FormUrlEncoded
    @POST("user/lock/10019/{date}/{number}")
    fun uploadBleUnlock(
        @Path("date") date: String,
        @Path("number") number: String,
        @FieldMap map: Map<String, String>
    ): Call<JSONObject>

    /**
     * 上传开锁/上锁
     */
    @FormUrlEncoded
    @POST("user/lock/10032/{id}/{status}")
    fun uploadBleUnlockAndLock(
        @Path("id") id: String,
        @Path("status") status: String,
        @FieldMap map: Map<String, String>
    ): Call<JSONObject>

    /**
     * 上传蓝牙错误代码
     */
    @POST("user/blu/reportError")
    fun reportErrorCode(@QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 删除消息
     */
    @DELETE("user/notify/102")
    fun deleteNews(@Query("ids") ids: String): Call<JSONObject>


    /**
     * 维修记录列表(轻量)
     */
    @GET("user/repairRecord/10001")
    fun getMaintainanceList(): Call<JSONObject>

    /**
     * 维修记录详情
     */
    @GET("user/repairRecord/10003/{id}")
    fun getMaintainanceDetailsList(@Path("id") id: String): Call<JSONObject>

    /**
     * 维修记录列表
     */
    @GET("user/repairRecord/10002")
    fun getRepairList(): Call<JSONObject>

    /**
     * 查询可绑定设备列表
     */
    @FormUrlEncoded
    @POST("user/smartHome/10008")
    fun getBindableDeviceList(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询最近一次骑行数据
     */
    @GET("user/trajectory/10011/{imei}")
    fun getLastRideData(@Path("imei") imei: String): Call<JSONObject>

    /**
     * 查询好友
     */
    @FormUrlEncoded
    @POST("user/friends/10007")
    fun queryFriends(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询好友列表
     */
    @GET("user/friends/10001")
    fun getFriendsList(): Call<JSONObject>

    /**
     * 删除好友
     */
    @DELETE("user/friends/10004")
    fun deleteFriends(@QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 添加好友关系
     */
    @FormUrlEncoded
    @POST("user/friends/10005")
    fun addFriends(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询好友申请列表
     */
    @GET("user/friends/10003")
    fun getFriendsApplicationList(): Call<JSONObject>

    /**
     * 审核好友申请
     */
    @POST("user/friends/10006/{id}/{status}")
    fun moderateFriends(@Path("id") id: String, @Path("status") status: Int): Call<JSONObject>

    /**
     * 查询电量统计（换电）总数据
     */
    @GET("v2/user/lock/10002/{imei}")
    fun getElectricityStatistics(@Path("imei") imei: String): Call<JSONObject>

    /**
     * 绑定设备
     */
    @FormUrlEncoded
    @POST("user/lock/10002/{mac}")
    fun bindDevice(@Path("mac") mac: String, @FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 骑行开始上报
     */
    @FormUrlEncoded
    @POST("user/trajectory/10012")
    fun startRide(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 保存目标路线
     */
    @FormUrlEncoded
    @POST("user/trajectory/10006")
    fun saveTargetData(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 上报循迹航点
     */
    @FormUrlEncoded
    @POST("user/trajectory/20002")
    fun reportTargetData(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 骑行结束上报
     */
    @FormUrlEncoded
    @POST("user/trajectory/10013")
    fun endRide(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 查询产品型号
     */
    @GET("user/lock/10025/{mac}")
    fun getInfoByMac(@Path("mac") mac: String): Call<JSONObject>

    /**
     * 根据机身编号查询产品型号
     */
    @GET("user/house/10011/{number}")
    fun getInfoByNumber(@Path("number") number: String): Call<JSONObject>

    /**
     * 获取性能曲线统计数据
     */
    @GET("user/trajectory/10009/{imei}/{timeType}")
    fun userTrajectory(
        @Path("imei") imei: String, @Path("timeType") timeType: String, @Query(
            "date"
        ) date: String
    ): Call<JSONObject>

    /**
     * 获取动态列表
     */
    @GET("user/clubDynamic/10004/{status}")
    fun getDynamic(@Path("status") status: String, @QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 动态发布、修改
     */
    @FormUrlEncoded
    @POST("user/clubDynamic/10002")
    fun releaseNews(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 个人动态列表
     */
    @GET("user/clubDynamic/10006")
    fun getPersonalDynamic(@QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 粉丝列表
     */
    @GET("user/friends/10010/{status}")
    fun getFanList(@Path("status") status: String): Call<JSONObject>

    /**
     * 删除动态
     */
    @DELETE("user/clubDynamic/10003/{id}")
    fun deleteDynamic(@Path("id") id: String): Call<JSONObject>

    /**
     * 评论/回复编辑
     */
    @FormUrlEncoded
    @POST("user/comment/10001")
    fun comment(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * (动态)关注
     */
    @POST("user/clubDynamic/10005/{userId}/{status}")
    fun attention(@Path("userId") userId: String, @Path("status") status: String): Call<JSONObject>

    /**
     * 删除评论
     */
    @DELETE("user/comment/10004/{id}")
    fun deleteCommentOrReply(@Path("id") id: String): Call<JSONObject>

    /**
     * 点赞
     */
    @POST("user/comment/10003/{id}/{status}")
    fun like(@Path("id") id: String, @Path("status") status: String): Call<JSONObject>

    /**
     * 回复
     */
    @FormUrlEncoded
    @POST("user/comment/10002")
    fun reply(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 好友动态查询
     */
    @GET("user/clubDynamic/10007")
    fun getFriendsDynamic(@QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 删除家绑定的设备
     */
    @DELETE("user/smartHome/10007")
    fun deleteAssociateDevice(@Query("idsList") idsList: String): Call<JSONObject>

    /**
     * 删除家绑定的设备
     */
    @DELETE("user/smartHome/10006/{id}")
    fun deleteDevice(@Path("id") id: String): Call<JSONObject>

    /**
     * 删除设备闹铃
     */
    @DELETE("user/lockRemind/10007/{lockId}/{type}")
    fun deleteRemind2(@Path("lockId") lockId: String, @Path("type") type: String): Call<JSONObject>

    /**
     * 删除设备设置
     */
    @DELETE("user/lockSet/10007/{id}")
    fun delGearConfig(@Path("id") id: String): Call<JSONObject>

    /**
     * 修改车构型配置
     */
    @POST("user/lockSet/10006")
    fun updateGearConfig(@QueryMap map: Map<String, String>): Call<JSONObject>

    /**
     * 修改骑行状态
     */
    @FormUrlEncoded
    @POST("user/trajectory/10007")
    fun updateRideStatus(@FieldMap map: Map<String, String>): Call<JSONObject>

    /**
     * 骑行记录(云端)删除
     */
    @GET("user/trajectory/20004/{imei}")
    fun deleteRideRecord(@Path("imei") imei: String): Call<JSONObject>
}
