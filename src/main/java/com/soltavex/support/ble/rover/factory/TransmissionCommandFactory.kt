/*
 * Builds a LogCommand when log is true and a TransmissionCommand otherwise, typed by the given
 * result type. It then copies the command id, response id and no-response flag from the method's
 * annotations.
 */
package com.soltavex.support.ble.rover.factory

import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.LogCommand
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.utils.TypeUtils
import java.lang.reflect.Method
import java.lang.reflect.Type

/**
 * Same annotation handling as CommandFactory, for the command kinds the sessions send or receive
 * on their own channels: TransmissionCommand (raw transfer data) and LogCommand.
 */
internal class TransmissionCommandFactory(private val log: Boolean) : ICommandFactory {
    override fun getCommand(method: Method, returnType: Type, data: ByteArray?): ICommand<*> {
        val command: Command<Any> = if (log) LogCommand(returnType) else TransmissionCommand(returnType)
        // A method without arguments arrives with null data, which becomes an empty array here.
        command.data = data ?: ByteArray(0)
        val annotations = method.annotations
        TypeUtils.checkNotNull(annotations, "方法必须要有注解")
        for (annotation in annotations) {
            if (annotation is CommandID) {
                command.cmd = annotation.value
                // SessionCall's subscribe and asyncCall listen on this id when it is non-zero, and
                // on cmd otherwise.
                command.responseCmd = annotation.responseCmd
            } else if (annotation is NoResponse) {
                command.setNoResponse(true)
            }
        }
        return command
    }
}
