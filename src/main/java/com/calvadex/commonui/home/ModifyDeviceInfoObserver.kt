/*
 * A shared observer for the device-info modify result. An error shows an error toast, and a
 * success shows a "modified" toast and posts CommonEvent type 8 on the bus.
 */
package com.calvadex.commonui.home

import androidx.lifecycle.Observer
import com.calvadex.commonui.R
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit

object ModifyDeviceInfoObserver: Observer<MyResult<Int>> {
    override fun onChanged(result: MyResult<Int>?) {
        result?.run {
            error?.also {
                Kit.showErrorToast(it)
            }
            success?.also {
                Kit.showSuccessToast(R.string.successfully_modified)
                BusUtils.post(CommonEvent(8, null))
            }
        }
    }
}
