package com.soltavex.support.ble.rover.factory

import com.soltavex.support.ble.core.ICommand
import java.lang.reflect.Method
import java.lang.reflect.Type

/**
 * 命令的工厂方法, 通过反射注解的参数来构造命令
 */
internal interface ICommandFactory {
    /**
     * @param method comand method.
     * @param returnType Rsponse type
     * @param data Request данные
     */
    fun getCommand(method: Method, returnType: Type, data: ByteArray?): ICommand<*>?
}
