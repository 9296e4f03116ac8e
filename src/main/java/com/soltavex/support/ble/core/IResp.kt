package com.soltavex.support.ble.core

/**
 * @description 返回[ICommand]的响应内容
 */
interface IResp<T> {
    /**
     * Nullable, so callers must handle a response without a result.
     */
    val result: T?
}
