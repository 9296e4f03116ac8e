/*
 * Listens for a Boolean ride status update result; its success handler ignores the value.
 */
package com.calvadex.commonui.home.viewmodel

import com.calvadex.commonutils.network.OnResultListener

class UpdateRideStatusCallback : OnResultListener<Boolean> {

    override fun onSuccess(result: Boolean) {

    }

    override fun onError(id: Int, e: Throwable?) {
        TODO("Not yet implemented")
    }
}
