/*
 * Handles the device list response for DeviceViewModel. A result with no locks and no shared locks
 * publishes an empty list at once, while a non-empty one is processed by handlerDevice before it
 * is published. A failure publishes a null result carrying the error id.
 */
package com.calvadex.commonui.home.viewmodel

import android.app.Activity
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.TotalDeviceBean

class NewDeviceListCallback(
    private val viewModel: DeviceViewModel,
    private val context: Activity,
) : OnResultListener<TotalDeviceBean> {

    override fun onSuccess(result: TotalDeviceBean) {
        if (result.lockList.isEmpty() && result.lockShareList.isEmpty()) {
            viewModel._getNewDeviceListResult.value = MyResult(arrayListOf())
        } else {
            viewModel.handlerDevice(result, object : OnResultListener<ArrayList<DeviceBean>> {
                override fun onSuccess(result: ArrayList<DeviceBean>) {
                    // The assignment is moved onto the Activity's main thread, whichever thread
                    // handlerDevice calls back on.
                    context.runOnUiThread(
                        object : Runnable {
                            override fun run() {
                                viewModel._getNewDeviceListResult.value = MyResult(result)
                            }
                        },
                    )
                }

                override fun onError(id: Int, e: Throwable?) {

                }
            })
        }
    }

    override fun onError(id: Int, e: Throwable?) {
        viewModel._getNewDeviceListResult.value = MyResult(null, id)
    }

}
