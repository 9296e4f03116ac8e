/*
 * A shared observer for the cloud settings sync that shows an error toast on failure and ignores
 * any success value.
 */
package com.calvadex.commonui.home

import androidx.lifecycle.Observer
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.utils.Kit

object SynchronousDataResultObserver: Observer<MyResult<String>> {
    override fun onChanged(result: MyResult<String>?) {
        result?.run {
            error?.also {
                Kit.showErrorToast(it)
            }
            success?.also {

            }
        }
    }
}
