/*
 * Configures how commands run on a session: each setter returns an ISessionCall so interval, retry
 * and timeout settings chain, then execute returns the result directly while enqueue, asyncCall
 * and subscribe report through callbacks.
 */
package com.soltavex.support.ble.core;

import androidx.annotation.Nullable;

/**
 * @description 会话调用,使用面向接口写的,方便项目后续的迁移
 */
public interface ISessionCall<T> {

    ISessionCall<T> dispatcher(IDispatcher dispatcher);

    ISessionCall<T> session(ISession session);

    //回送时间间隔
    ISessionCall<T> sendInterval(long interval);

    //重试
    ISessionCall<T> retry(int retry);

    //同步回送结果判定超时
    ISessionCall<T> timeout(long timeout);

    //重试间隔
    ISessionCall<T> retryInterval(long interval);

    //异步回送结果判定超时
    ISessionCall<T> asyncTimeout(long timeout);

    //异步通知
    void subscribe(NotifyCallback<T> callback);

    void asyncCall(AsyncCallback<T> callback);

    void enqueue(@Nullable SessionCallback<T> callback);

    IResp<T> execute();

    void cancel();

}
