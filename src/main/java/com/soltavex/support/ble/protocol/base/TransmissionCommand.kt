package com.soltavex.support.ble.protocol.base

import com.soltavex.support.ble.protocol.Command
import java.lang.reflect.Type

/**
 * Transfer data: sessions send its data raw in a WritePack.
 */
open class TransmissionCommand<T>(returnType: Type) : Command<T>(returnType)
