package com.soltavex.support.ble.protocol.base

import com.soltavex.support.ble.protocol.Command
import java.lang.reflect.Type

/**
 * A meter (55 AA) command; MeterCommandFactory sets its responseCmd from the sub byte.
 */
class MeterCommand<T>(returnType: Type) : Command<T>(returnType)
