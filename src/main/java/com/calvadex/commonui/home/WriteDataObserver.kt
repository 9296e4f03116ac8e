/*
 * A shared observer for meter write results that shows an error toast on failure and a
 * "successfully modified" toast on success. Because it is a singleton object, every screen that
 * observes with it uses the same instance.
 */
package com.calvadex.commonui.home

import androidx.lifecycle.Observer
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.Kit
import com.soltavex.support.ble.protocol.meter.bf.MetterResult

object WriteDataObserver: Observer<MetterResult<Int>> {
    override fun onChanged( result: MetterResult<Int>?) {
        result?.run {
            error?.also {
                Kit.showErrorToast(it)
            }
            success?.also {
                Kit.showSuccessToast(R.string.successfully_modified)
            }
        }
    }
}
