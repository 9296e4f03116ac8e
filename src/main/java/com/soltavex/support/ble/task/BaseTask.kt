/*
 * Base class for tasks that report to a progress listener. It gives subclasses a bounded retry
 * loop and logging tagged with the concrete class's simple name.
 */
package com.soltavex.support.ble.task

import android.util.Log

abstract class BaseTask<T>(val listener:OnProgressListener<T>):ITask{
    private var tag:String=javaClass.simpleName

    /**
     * 重试方法
     * @param retry 重试次数, block 最多执行 retry+1 次
     * @param block 需要重试的操作, retryCount 当前是第几次重试, 如果block返回true则停止重试
     */
    fun retry(retry: Int, block: (retryCount: Int) -> Boolean) {
        var count = 0
        while (true) {
            // A thrown exception counts as a failed attempt and is swallowed.
            val res = try {
                block(count)
            } catch (e: Exception) {
                false
            }
            // With retry = 2 and a block that always fails, the block runs with counts 0, 1 and 2,
            // which is three calls. With retry ≤ 0 it runs once.
            if (res || count >= retry)
                break
            count++
        }
    }
     fun log(message:String){
        Log.d(tag,message)
    }
     fun logWarning(message:String){
        Log.w(tag,message)
    }
     fun logError(message:String){
        Log.e(tag,message)
    }
}
