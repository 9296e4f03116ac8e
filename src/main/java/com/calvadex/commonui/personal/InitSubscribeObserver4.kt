/*
 * Observes an Int-valued network result and shows its error, if present, as an error toast. A null
 * result is ignored.
 */
package com.calvadex.commonui.personal

import androidx.lifecycle.Observer
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.utils.Kit

internal object InitSubscribeObserver4 : Observer<MyResult<Int>> {
    override fun onChanged(it: MyResult<Int>?) {
        it?.error?.let {err->
            Kit.showErrorToast(err)
        }
        it?.success?.let {suc ->
        }
    }

}
