/*
 * Observer for integer results that ignores null, shows an error toast when an error is present,
 * and posts CommonEvent 28 when a success value is present.
 */
package com.calvadex.commonui.home

import androidx.lifecycle.Observer

import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit

object SubscribeIntPostObserver : Observer<MyResult<Int>?> {
    override fun onChanged(it: MyResult<Int>?) {
        if (it != null) {
            // Error and success are checked independently, so a result carrying both does both.
            it.error?.let { error -> Kit.showErrorToast(error) }
            it.success?.let {
                BusUtils.post(CommonEvent(28, null))
            }
        }
    }
}
