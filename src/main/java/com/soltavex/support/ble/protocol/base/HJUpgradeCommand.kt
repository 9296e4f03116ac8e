package com.soltavex.support.ble.protocol.base

import com.soltavex.support.ble.protocol.Command
import java.lang.reflect.Type

/**
 * An HJ upgrade command, sent by HJSession as an A3 A4 frame with the session key.
 */
class HJUpgradeCommand<T>(returnType: Type) : Command<T>(returnType)
