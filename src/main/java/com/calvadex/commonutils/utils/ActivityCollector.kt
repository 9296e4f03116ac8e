/*
 * Keeps a process-wide list of activities that callers add and remove, so finishAll can finish
 * every listed activity at once and then empty the list.
 */
package com.calvadex.commonutils.utils

import android.app.Activity

/**

类描述：Activity 管理类

 */
object ActivityCollector {

    private val list = mutableListOf<Activity>()

    fun removeActivity(activity: Activity) {
        list.remove(activity)
    }

    fun addActivity(activity: Activity) {
        list.add(activity)
    }

    fun finishAll() { //销毁activity堆栈，关闭全部
        val size = list.size
        for (i in 0 until size) {
            list[i].finish()
        }
        list.clear()
    }
}
