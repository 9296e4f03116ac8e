package com.soltavex.support.ble.protocol.base

import com.soltavex.support.ble.protocol.Command
import java.lang.reflect.Type

/**
 * A command whose answer comes as a LogPack on the log channel.
 */
class LogCommand<T>(returnType: Type) : Command<T>(returnType)
