package com.soltavex.support.ble.link.abde

import com.soltavex.support.ble.link.BaseLink
import com.soltavex.support.ble.session.BaseBuilder

/**
 * A single write and notify channel; the pack adapter decides the frame format (55 AA or AB DE).
 */
class ABDELink(builder: BaseBuilder<*>) : BaseLink(builder)
