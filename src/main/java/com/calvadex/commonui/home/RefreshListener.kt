/*
 * Swipe-to-refresh handler that posts a CommonEvent with code 8 and no payload on the event bus.
 */
package com.calvadex.commonui.home

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.utils.BusUtils

object RefreshListener : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        BusUtils.post(CommonEvent(8, null))
    }
}
