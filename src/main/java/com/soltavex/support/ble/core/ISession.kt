package com.soltavex.support.ble.core

import com.soltavex.support.ble.session.ISessionListener

/**
 * 会话接口,封装底层蓝牙(逻辑层 [ILink])
 */
interface ISession {

    fun initConfig()

    fun connect()

    fun getResponse(commandId: Int): IResponse

    fun disConnect()

    /**
     * Returns the response object to wait on for this command.
     */
    fun send(command: ICommand<*>): IResponse

    fun <T> call(command: ICommand<T>): ISessionCall<T>

    /**
     * This overload builds one call over several commands that share a result type.
     */
    fun <T> call(vararg command: ICommand<T>): ISessionCall<T>

    fun setListener(listener: ISessionListener)

    fun isReadLog(isReadLog: Boolean)

    fun isConnect(): Boolean

}
