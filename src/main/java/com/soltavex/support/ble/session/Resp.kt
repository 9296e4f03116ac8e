package com.soltavex.support.ble.session

import com.soltavex.support.ble.core.IResp

/**
 * A parsed result; null when the command expects no answer.
 */
class Resp<T>(private val value: T?) : IResp<T> {
    override fun getResult(): T? = value

    override fun toString(): String = "Resp(result=$value)"
}
