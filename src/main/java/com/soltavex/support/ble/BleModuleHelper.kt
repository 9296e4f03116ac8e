/*
 * Holds the Application for the BLE module. init must run first, because it stores the Application
 * and initialises ScanUtils; isDebug switches link debugging and data logging together.
 */
package com.soltavex.support.ble

import android.app.Application
import com.soltavex.support.ble.link.LinkGlobalSetting
import com.soltavex.support.ble.utils.scan.ScanUtils

/**
 * @description 模块入口
 */
object BleModuleHelper {
    private var app: Application? = null

    fun init(app: Application) {
        this.app = app
        ScanUtils.init(app)
    }

    /**
     * 是否是Debug模式
     */
    fun isDebug(isDebug: Boolean) {
        LinkGlobalSetting.DEBUG = isDebug
        LinkGlobalSetting.LOG_DATA = isDebug
    }

    /**
     * Throws NullPointerException if init has not been called.
     */
    fun getApp(): Application = if (app == null) {
        throw NullPointerException("请先初始化BleModuleHelper")
    } else {
        app!!
    }
}
