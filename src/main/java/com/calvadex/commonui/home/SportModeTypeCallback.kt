/*
 * Forwards the type chosen in a SelectTypeWindow to the BLE proxy as the sport mode; the content
 * text is not used.
 */
package com.calvadex.commonui.home

import com.calvadex.commonutils.dialog.SelectTypeWindow
import com.calvadex.commonutils.utils.CalvadexBLEProxy

object SportModeTypeCallback : SelectTypeWindow.SelectTypeWindowCall {
    override fun typeCall(content: String, type: Int) {
        CalvadexBLEProxy.setSportMode(type)
    }
}
