/*
 * A Runnable that, when run, subscribes to one IMEI through MQTTUtils.
 */
package com.calvadex.commonui.home

import com.calvadex.commonutils.utils.MQTTUtils

class SubscribeSingleImeiRunnable(private val imei: String) : Runnable {

    override fun run() {
        MQTTUtils.subscribeSingle(imei)
    }
}
