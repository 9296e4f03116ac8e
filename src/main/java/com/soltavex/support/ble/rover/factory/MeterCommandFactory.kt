/*
 * Builds a MeterCommand whose response command comes from the request bytes rather than the
 * annotation. The annotations still set cmd and the no-response flag. The first data byte is read
 * as a category and the second as a sub code, and a zero sub code is replaced by one of two fixed
 * markers.
 */
package com.soltavex.support.ble.rover.factory

import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.MeterCommand
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.utils.TypeUtils
import java.lang.reflect.Method
import java.lang.reflect.Type

internal class MeterCommandFactory : ICommandFactory {
    override fun getCommand(method: Method, returnType: Type, data: ByteArray?): ICommand<*> {
        val command = MeterCommand<Any>(returnType)
        command.data = data ?: ByteArray(0)
        parseMethodAnnotations(method, command)
        val cmd = command.cmd

        // Bytes are masked to the range 0..255, and non-null data must hold at least two bytes
        // because both indexes are read.
        val cat = if (data == null) 0 else data[0].toInt() and 0xFF
        var sub = if (data == null) 0 else data[1].toInt() and 0xFF

        // The response command is the sub byte of the request data
        if (cat == 0x21 && cmd == 6 && sub == 0) {
            // For example, data [0x21, 0x00] with cmd 6 gives 0xFFFE, while [0x21, 0x05] gives 5.
            sub = 0xFFFE
        } else if (sub == 0) {
            // Null data reads as cat 0 and sub 0, so it ends here with 0xFFFF.
            sub = 0xFFFF
        }
        // This runs after parseMethodAnnotations, so the value computed from the data is the one
        // passed last.
        command.setResponseCmd(sub)
        return command
    }

    private fun parseMethodAnnotations(method: Method, command: Command<*>) {
        val sb = StringBuilder()
        val annotations = method.annotations
        TypeUtils.checkNotNull(annotations, "方法必须要有注解")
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
