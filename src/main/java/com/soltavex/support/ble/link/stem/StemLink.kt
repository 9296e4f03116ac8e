package com.soltavex.support.ble.link.stem

import com.soltavex.support.ble.link.BaseLink
import com.soltavex.support.ble.session.BaseBuilder

/**
 * Link of stem devices: one write and one notify channel.
 */
class StemLink(builder: BaseBuilder<*>) : BaseLink(builder)
