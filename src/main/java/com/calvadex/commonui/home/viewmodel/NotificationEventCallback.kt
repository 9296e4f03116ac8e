/*
 * Receives the outcome of a session call that yields a MeterWriteResult; both the success and
 * failure handlers return without using the call, the response or the exception.
 */
package com.calvadex.commonui.home.viewmodel

import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.protocol.meter.model.MeterWriteResult

internal class NotificationEventCallback : SessionCallback<MeterWriteResult> {
    override fun onSuccess(
        call: ISessionCall<MeterWriteResult>,
        data: IResp<MeterWriteResult>
    ) {
    }

    override fun onFailure(call: ISessionCall<MeterWriteResult>, e: Throwable) {
    }

}
