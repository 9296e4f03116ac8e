/*
 * Turns the result of a meter read into one firmware-version entry and adds it to the view model's
 * shared firmwareVersionList. A successful read decodes the version code from the response bytes,
 * and a failed read records code "0". Either way it then asks the device view model for the newest
 * firmware, passing that list. When the request finishes, successfully or not, it publishes the
 * list through _getScooterFirmwareVersionResult.
 */
package com.calvadex.commonui.home.viewmodel

import com.calvadex.commonui.network.bean.DeviceFirmwareVersionBean
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.OnResultListener
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult
import com.soltavex.support.ble.utils.BufferConverter2

/**
 * Holds the view model whose list, type names and LiveData both handlers read and write.
 */
internal class SensorFirmwareVersionCallback(private val viewModel: ScooterViewModel) :
    SessionCallback<MeterReadResult> {
    override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
        // Only failures that carry a message add an entry and publish; a failure whose message is
        // null leaves the list as it was and publishes nothing.
        if (e.message != null) {
            val bean = DeviceFirmwareVersionBean()
            bean.name = viewModel.firmwareVersionType[4]
            // Code "0" lets the entry still join the list, and reach the newest-firmware lookup,
            // when the read fails.
            bean.code = "0"
            bean.table = 0xa7
            bean.address = 0x18
            // Appends without checking for an existing entry under the same name, so each
            // invocation adds one more.
            viewModel.firmwareVersionList.add(bean)
            viewModel.deviceViewModel?.getNewestFirmware(
                viewModel.currentDevice,
                viewModel.versionInfoList,
                viewModel.productType,
                viewModel.firmwareVersionList,
                object : OnResultListener<ArrayList<DeviceFirmwareVersionBean>> {
                    override fun onSuccess(result: ArrayList<DeviceFirmwareVersionBean>) {
                        viewModel._getScooterFirmwareVersionResult.value =
                            MyResult(viewModel.firmwareVersionList)
                    }

                    // Errors publish the list as it stands.
                    override fun onError(code: Int, e: Throwable?) {
                        viewModel._getScooterFirmwareVersionResult.value =
                            MyResult(viewModel.firmwareVersionList)
                    }
                })
        }
    }

    override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
        // A response without a result returns early, adding no entry and publishing nothing.
        val result = data.result ?: return
        val converter = BufferConverter2(result.data)
        val bean = DeviceFirmwareVersionBean()
        bean.name = viewModel.firmwareVersionType[4]
        // The version code is decoded from the response bytes with getAsciiString(24).
        bean.code = converter.getAsciiString(24)
        bean.table = 0xa7
        bean.address = 0x18
        viewModel.firmwareVersionList.add(bean)
        // The list passed here already holds the entry added above.
        viewModel.deviceViewModel?.getNewestFirmware(
            viewModel.currentDevice, viewModel.versionInfoList, viewModel.productType,
            viewModel.firmwareVersionList,
            object : OnResultListener<ArrayList<DeviceFirmwareVersionBean>> {
                // Publishes viewModel.firmwareVersionList rather than the listener's result
                // argument, so both branches emit the same list.
                override fun onSuccess(result: ArrayList<DeviceFirmwareVersionBean>) {
                    viewModel._getScooterFirmwareVersionResult.value =
                        MyResult(viewModel.firmwareVersionList)
                }

                override fun onError(code: Int, e: Throwable?) {
                    viewModel._getScooterFirmwareVersionResult.value =
                        MyResult(viewModel.firmwareVersionList)
                }
            })
    }

}
