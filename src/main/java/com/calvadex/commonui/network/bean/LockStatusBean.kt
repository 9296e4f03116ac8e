/*
 * Pairs one device with its BfIotStatusInfo, and both are fixed once it is built.
 */
package com.calvadex.commonui.network.bean

import com.calvadex.commonutils.network.bean.DeviceBean
import com.soltavex.support.ble.protocol.meter.bf.BfIotStatusInfo

class LockStatusBean(val device: DeviceBean, val info: BfIotStatusInfo)
