package com.soltavex.support.ble.link.bsj

import com.soltavex.support.ble.link.BaseLink
import com.soltavex.support.ble.session.BaseBuilder

/**
 * Link of the HJ lock's Bluetooth module: one write and one notify channel.
 */
class BSJLink(builder: BaseBuilder<*>) : BaseLink(builder)
