/*
 * Wraps a Bluetooth link for one device: connect opens it, initConfig runs the handshake once it
 * is ready, send returns a command's answer slot, and call builds an ISessionCall.
 */
package com.soltavex.support.ble.core;

import com.soltavex.support.ble.session.ISessionListener;

/**
 * 会话接口,封装底层蓝牙(逻辑层 [ILink])
 */
public interface ISession {

    void initConfig();

    void connect();

    IResponse getResponse(int commandId);

    void disConnect();

    IResponse send(ICommand<?> command);

    <T> ISessionCall<T> call(ICommand<T> command);

    <T> ISessionCall<T> call(ICommand<T>... command);

    void setListener(ISessionListener listener);

    ISessionListener getListener();

    void isReadLog(boolean isReadLog);

    boolean isConnect();

}
