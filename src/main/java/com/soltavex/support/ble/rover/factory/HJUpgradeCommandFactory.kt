/*
 * Follows the plain factory's path but builds an HJUpgradeCommand. The request bytes become its
 * data, then CommandID sets its command and response numbers and NoResponse sets its no-response
 * flag.
 */
package com.soltavex.support.ble.rover.factory

import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.HJUpgradeCommand
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.utils.TypeUtils
import java.lang.reflect.Method
import java.lang.reflect.Type

internal class HJUpgradeCommandFactory : ICommandFactory {
    override fun getCommand(method: Method, returnType: Type, data: ByteArray?): ICommand<*> {
        val command = HJUpgradeCommand<Any>(returnType)
        // Null request data is stored as an empty array.
        command.data = data ?: ByteArray(0)
        parseMethodAnnotations(method, command)
        return command
    }

    /**
     * Takes Command<*>, so the HJUpgradeCommand passed in is filled through its base type.
     */
    private fun parseMethodAnnotations(method: Method, command: Command<*>) {
        val sb = StringBuilder()
        val annotations = method.annotations
        TypeUtils.checkNotNull(annotations, "方法必须要有注解")
        for (annotation in annotations) {
            if (annotation is CommandID) {
                command.cmd = annotation.value
                // The responseCmd is copied as declared, or 0 when the annotation omits it.
                command.responseCmd = annotation.responseCmd
                sb.append("CommandID: ").append(annotation.value).append(", ")
            } else if (annotation is NoResponse) {
                command.setNoResponse(true)
                sb.append("NoResponse: ").append(true)
            }
        }
    }
}
