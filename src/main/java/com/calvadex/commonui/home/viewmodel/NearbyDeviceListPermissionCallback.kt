/*
 * Reacts to the outcome of a permission request by scanning for nearby Bluetooth devices and
 * reporting through DeviceViewModel's _getNearbyDeviceList. Denied permissions or Bluetooth
 * switched off end early with an error message resource. Otherwise a scan collects new devices,
 * and when it reports no more devices the found MAC addresses are joined and handed to
 * getBindableDeviceList.
 */
package com.calvadex.commonui.home.viewmodel

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.NearbyDeviceBean
import com.calvadex.commonui.network.bean.ScanBean
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.utils.scan.PeriodScanCallback
import com.calvadex.commonutils.utils.scan.ScanCallback
import com.calvadex.commonutils.utils.scan.ScanUtils
import com.permissionx.guolindev.callback.RequestCallback

class NearbyDeviceListPermissionCallback(
    private val viewModel: DeviceViewModel,
    private val macList: ArrayList<String>,
) : RequestCallback {

    @SuppressLint("MissingPermission")
    override fun onResult(
        allGranted: Boolean,
        grantedList: MutableList<String>,
        deniedList: MutableList<String>,
    ) {
        if (allGranted) {
            //判断手机蓝牙是否打开
            if (ScanUtils.isEnable()) {
                val deviceList = arrayListOf<String>()
                // 往设备列表添加设备
                val scanList = arrayListOf<ScanBean>()
                val scanCallback = object : ScanCallback(arrayOf(""), 8000) {

                    override fun onDeviceFound(device: BluetoothDevice, rssi: Int) {
                        // Keeps each address once per scan and leaves out any address in macList,
                        // so devices passed in by the caller never reach the bindable list
                        // request.
                        if (!deviceList.contains(device.address) && !macList.contains(device.address)) {
                            val scanBean = ScanBean(device, rssi)
                            scanList.add(scanBean)
                            deviceList.add(device.address)
                        }
                    }

                    override fun onDeviceNotFound() {
                        // Joins the addresses with commas and no leading separator, so finding m1
                        // and then m2 gives "m1,m2". A status-0 bean is published first, and then
                        // the bindable list request goes out with the joined string and the
                        // matching ScanBean list.
                        if (deviceList.isNotEmpty()) {
                            val builder = StringBuilder()
                            for (mac in deviceList) {
                                if (builder.isEmpty()) {
                                    builder.append(mac)
                                } else {
                                    builder.append(",").append(mac)
                                }
                            }
                            val nearbyDeviceBean = NearbyDeviceBean()
                            nearbyDeviceBean.status = 0
                            viewModel._getNearbyDeviceList.value = MyResult(nearbyDeviceBean)
                            viewModel.getBindableDeviceList(builder.toString(), scanList)
                        } else {
                            viewModel._getNearbyDeviceList.value = MyResult(null, R.string.device_no_found)
                        }

                    }

                } as PeriodScanCallback
                ScanUtils.startLeScan(scanCallback)
            } else {
                viewModel._getNearbyDeviceList.value = MyResult(null, R.string.bluetooth_un_enable)
            }
        } else {
            // Any single denied permission lands here, since allGranted is false unless every
            // requested permission was granted.
            viewModel._getNearbyDeviceList.value = MyResult(null, R.string.hint_denied_permission)
        }
    }
}
