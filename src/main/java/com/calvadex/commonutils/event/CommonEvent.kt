/*
 * Defines a generic event object that pairs an integer type code with an optional, untyped
 * payload. The companion object lists the known type codes as constants. The code that receives an
 * event compares its type against these constants and casts the payload to the type it expects.
 */
package com.calvadex.commonutils.event

/**
 * object defaults to null for events that carry no data; its runtime type depends on type and is
 * not checked here.
 */
class CommonEvent(val type: Int, val `object`: Any? = null) {
    companion object {
        /**
         * Codes are not contiguous, and values such as 0x03 and 0x28 are skipped. They are matched
         * only by equality, so any new code must differ from every existing one.
         */
        const val LOG_OUT = 0x00
        const val FINISH_ACTIVITY = 0x01
        const val MODIFY_PERSONAL_INFO: Int = 0x02
        const val SWITCH_LANGUAGE: Int = 0x04
        const val SCREEN_ON: Int = 0x05
        const val REFRESH_DEVICE: Int = 0x08 //刷新设备
        const val PUSH_CONTENT = 0x09  // 推送内容
        const val SCOOTER_STATUS = 0x0B  // 设备状态
        const val DEVICE_RIDE_DATA = 0x0C  // 设备状态返回骑行数据
        const val GOOGLE_SEARCH_RESULT = 0x0D  // google地图搜索结果
        const val MQTT_MESSAGE: Int = 0x0F
        const val DEVICE_IN_UPGRADING: Int = 0x12 //设备开始升级
        const val DEVICE_IN_UPGRADE_DONE: Int = 0x13 //设备升级完成

        /**
         * Declared out of numeric order: 0x11 falls between MQTT_MESSAGE at 0x0F and
         * DEVICE_IN_UPGRADING at 0x12.
         */
        const val SETTING_DEVICE: Int = 0x11
        const val MODIFY_FENCE: Int = 0x14  // 修改电子围栏

        const val RIDE_RECORD: Int = 0x18  // 骑行记录
        const val REFRESH_DYNAMIC: Int = 0x19  // 刷新动态
        const val TYPE_REPLY_CLICK: Int = 0x1A  // 点击回复
        const val TYPE_MODERATE_FRIENDS_SUCCESS: Int = 0x1B  // 审批好友成功
        const val REFRESH_REMIND_LIST: Int = 0x1C  // 刷新提醒列表
        const val SWITCH_VEHICLE: Int = 0x1D  // 切换车辆

        const val USER_RANKING: Int = 0x1E  // 骑行排行榜
        const val RECORD_MILEAGE: Int = 0x1F  // 记录里程
        const val RECORD_TIME: Int = 0x20  // 记录时间
        const val REFRESH_RANKING: Int = 0x21  // 刷新排行榜
        const val MAP_SCREENSHOT: Int = 0x22  // 截图地图
        const val CONNECT_GUIDE: Int = 0x23  // 连接指导
        const val METER_BLE_RESPONSE: Int = 0x24  // 仪表蓝牙相应
        const val AGREE_TO_THE_AGREEMENT = 0x25  //同意协议
        const val START_RIDE: Int = 0x26 //开始骑行
        const val END_RIDE: Int = 0x27 //结束骑行

        const val DEVICE_GPS_SHOW = 0x29 //设备GPS开启

        const val DELETE_CURRENT_DEVICE = 0x2A //Delete current device
        const val UNIT_NOTICE = 0x2B //公里/英里切换
        const val SETTING_REST_REMINDER = 0x2C //设置休息提醒

        const val REPORTING_NAV_DATA = 0x2D //上报导航数据
        const val AREA_CHANGE = 0x2E //区域变化
        const val AUTO_SHUTDOWN_TIME = 0x2F //自动关机时间

        const val IOT_STATUS_DATA_INFO_REPORT = 0x30 //IOT状态数据上报
        /**
         * This is separate from DEVICE_IN_UPGRADE_DONE at 0x13, so a handler can tell success
         * apart from mere completion.
         */
        const val DEVICE_IN_UPGRADE_SUCCESS: Int = 0x31 //设备升级成功

        const val SHOW_MAP_PICTURE: Int = 0x32 //显示地图图片

        const val UPLOAD_RIDE_DATA_RESULT: Int = 0x33 //上传骑行数据结果

        const val CalculateRoute: Int = 0x34 //计算路线

        const val CABLE_LOCK_STATUS: Int = 0x35 //布线锁状态

        const val START_MEDIA_PLAYER: Int = 0x36 //开始播放媒体

        const val STOP_MEDIA_PLAYER: Int = 0x37 //停止播放媒体

        const val START_LOGCAT: Int = 0x38

        const val STOP_LOGCAT: Int = 0x39
    }
}
