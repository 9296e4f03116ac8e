/*
 * Holds either an optional success value or an integer error code.
 */
package com.calvadex.commonutils.network

data class MyResult<out T>( val success: T?=null, val error: Int? = null)
