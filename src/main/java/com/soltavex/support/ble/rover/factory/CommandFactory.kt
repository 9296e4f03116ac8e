/*
 * Builds a plain Command from a reflected method. The request bytes become its data, and the
 * method's CommandID and NoResponse annotations set its command number, response command and
 * no-response flag.
 */
package com.soltavex.support.ble.rover.factory

import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.utils.TypeUtils
import java.lang.reflect.Method
import java.lang.reflect.Type

internal class CommandFactory : ICommandFactory {
    override fun getCommand(method: Method, returnType: Type, data: ByteArray?): ICommand<*> {
        val command = Command<Any>(returnType)
        // Null request data becomes an empty array, so the data set here is never null.
        command.data = data ?: ByteArray(0)
        parseMethodAnnotations(method, command)
        return command
    }

    private fun parseMethodAnnotations(method: Method, command: Command<*>) {
        val sb = StringBuilder()
        val annotations = method.annotations
        TypeUtils.checkNotNull(annotations, "方法必须要有注解")
        // A method without CommandID leaves cmd and responseCmd as the new command had them, and
        // any other annotation is ignored.
        for (annotation in annotations) {
            if (annotation is CommandID) {
                command.cmd = annotation.value
                command.responseCmd = annotation.responseCmd
                sb.append("CommandID: ").append(annotation.value).append(", ")
            } else if (annotation is NoResponse) {
                command.setNoResponse(true)
                sb.append("NoResponse: ").append(true)
            }
        }
    }
}
