/*
 * A shared observer for the riding-track switch request that reports only failures, as an error
 * toast. A success gives no feedback.
 */
package com.calvadex.commonui.home

import androidx.lifecycle.Observer
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.utils.Kit

object TrackSwitchObserver: Observer<MyResult<Int>> {
    override fun onChanged(result: MyResult<Int>?) {
        result?.run {
            error?.also {
                Kit.showErrorToast(it)
            }
        }
    }
}
