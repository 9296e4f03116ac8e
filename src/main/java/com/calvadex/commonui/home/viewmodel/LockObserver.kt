/*
 * Reads the success value of each MetterResult<Int> update when one is present, and its error, but
 * acts on neither.
 */
package com.calvadex.commonui.home.viewmodel

import androidx.lifecycle.Observer
import com.soltavex.support.ble.protocol.meter.bf.MetterResult

internal object LockObserver : Observer<MetterResult<Int>> {
    override fun onChanged(result: MetterResult<Int>) {
        val success = result.success
        if (success != null) {
            val value: Int = success
        }
        val error = result.error
    }
}
