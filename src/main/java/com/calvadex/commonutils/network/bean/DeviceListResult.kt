/*
 * Pairs one current device with a list of devices, and neither may be null.
 */
package com.calvadex.commonutils.network.bean

import java.util.ArrayList

class DeviceListResult(
    var currentDeviceBean: DeviceBean,
    var deviceList: ArrayList<DeviceBean>,
)
