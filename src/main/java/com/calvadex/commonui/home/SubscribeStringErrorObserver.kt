/*
 * Observer for string results that shows an error toast when the result carries an error; null
 * results are ignored.
 */
package com.calvadex.commonui.home

import androidx.lifecycle.Observer

import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.utils.Kit

object SubscribeStringErrorObserver : Observer<MyResult<String>?> {
    override fun onChanged(it: MyResult<String>?) {
        if (it != null) {
            it.error?.let { error -> Kit.showErrorToast(error) }
            it.success?.let { success ->

            }
        }
    }
}
