/*
 * Callbacks through which a task reports progress, its result and status codes.
 */
package com.soltavex.support.ble.task

interface OnProgressListener<T> {
    fun onProgress(progress:Progress)
    fun onComplete(result:T)
    /**
     * Because e defaults to null, a status can be reported without an error.
     */
    fun onStatusChanged(status:Int,e:Throwable?=null)
}
