/*
 * Generic callback delivering a value, or an id with an optional cause.
 */
package com.calvadex.commonutils.network

interface OnResultListener<T> {
    fun onSuccess(result: T)
    fun onError(id: Int, e: Throwable?)
}
