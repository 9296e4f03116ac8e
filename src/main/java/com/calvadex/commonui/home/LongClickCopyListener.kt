/*
 * Long-pressing a view copies the item's name and value, joined by a colon, through
 * PublicUtils.copyToBoard and consumes the event.
 */
package com.calvadex.commonui.home

import android.view.View
import com.calvadex.commonui.network.bean.DeviceFirmwareInfo
import com.calvadex.commonutils.utils.PublicUtils

internal class LongClickCopyListener(private val item: DeviceFirmwareInfo) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {

        PublicUtils.copyToBoard("${item.name}:${item.value}")
        return true
    }
}
