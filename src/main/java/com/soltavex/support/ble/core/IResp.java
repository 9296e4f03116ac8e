/*
 * Wraps the response to a command; its result may be null.
 */
package com.soltavex.support.ble.core;

import androidx.annotation.Nullable;

/**
 * @description 返回[ICommand]的响应内容
 */
public interface IResp<T> {
    @Nullable
    T getResult();
}
