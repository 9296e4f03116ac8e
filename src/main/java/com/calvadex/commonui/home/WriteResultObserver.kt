/*
 * One shared observer for meter write results. An error shows an error toast, and a non-null
 * success is logged and shows successfully_modified. A null result does nothing.
 */
package com.calvadex.commonui.home

import androidx.lifecycle.Observer
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.soltavex.support.ble.protocol.meter.bf.MetterResult

internal object WriteResultObserver : Observer<MetterResult<Int>> {
    override fun onChanged(result: MetterResult<Int>?) {
        result?.apply {
            error?.let { Kit.showErrorToast(it) }
            if (success != null) {
                LogUtils.i("99977777", "--------------------   $success")
                Kit.showSuccessToast(R.string.successfully_modified)
            }
        }
    }
}
