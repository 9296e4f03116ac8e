/*
 * Reacts to a meter operation result that carries an Int. Its error, if any, is shown in an error
 * toast. A success value, if any, shows a "successfully modified" toast. A null result shows
 * nothing.
 */
package com.calvadex.commonui.personal

import androidx.lifecycle.Observer
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.Kit
import com.soltavex.support.ble.protocol.meter.bf.MetterResult

internal object InitSubscribeMetterObserver7 : Observer<MetterResult<Int>?> {
    override fun onChanged(result: MetterResult<Int>?) {
        result?.run {
            this.error?.let {err->
                Kit.showErrorToast(err)
            }
            this.success?.let {
                Kit.showSuccessToast(R.string.successfully_modified)
            }
        }
    }

}
