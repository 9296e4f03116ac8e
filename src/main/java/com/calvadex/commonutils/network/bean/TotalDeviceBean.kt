/*
 * Pairs a device list with a shared-device list, both starting empty.
 */
package com.calvadex.commonutils.network.bean

class TotalDeviceBean {
    var lockList=ArrayList<DeviceBean>() //设备列表
    var lockShareList=ArrayList<ShareDeviceBean>() //设备共享列表
}
