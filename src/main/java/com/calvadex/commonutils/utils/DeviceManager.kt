/*
 * Keeps one BLE session per upper-cased MAC address in a process-wide map and routes connect,
 * disconnect and status queries through it. connect finds or builds a session through
 * createSession and wraps the caller's listener, so each session callback is both forwarded and
 * posted on the event bus as a DeviceEvent keyed by MAC. Only then does it start the connection.
 * The lookup methods isConnect, getSession and disconnect read the same map by the MAC exactly as
 * passed, so they find a session only when given the upper-cased form that connect stored. The
 * remaining helpers turn type keys, stored preferences and signal counts into passwords, resource
 * IDs and messages.
 */
package com.calvadex.commonutils.utils

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.text.TextUtils
import com.calvadex.commonutils.R
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.session.ISessionListener
import com.soltavex.support.ble.session.SimpleSessionListener
import com.soltavex.support.ble.session.sub.PersonalLockSession
import com.soltavex.support.ble.session.sub.MeterSession
import java.util.Locale

object DeviceManager {

    /**
     * Sessions keyed by upper-cased MAC; an entry stays after disconnect until delete, removeMac
     * or destroy removes it.
     */
    private val map = HashMap<String, ISession>()

    /**
     * IoT identifier set on each MeterSession that createSession builds.
     */
    val deviceType_IOT = 16


    fun connect(
        macStr: String?,
        password: String?,
        typeKey: String,
        listener: ISessionListener? = null
    ) {
        // A null or empty MAC only shows an error toast; no session is looked up or created.
        if (macStr == null || TextUtils.isEmpty(macStr)) {
            Kit.showErrorToast(R.string.mac_null)
        } else {
            // Upper-casing with the default locale lets, e.g., "aa:bb" and "AA:BB" share one map
            // entry.
            val mac = macStr.uppercase(Locale.getDefault())
            var session = map[mac]
            // A session is built only for an unseen MAC; an existing one is reused even if typeKey
            // or password differ on this call.
            if (session == null) {
                session = createSession(typeKey, mac, password)
                // createSession returns null for type keys it has no branch for, so nothing is
                // stored and the user sees an unsupported-device toast.
                if (session == null) {
                    Kit.showErrorToast(R.string.device_no_support)
                    return
                }
                map[mac] = session
            }
            // The listener is replaced and a connection started only when not already connected;
            // otherwise only an info toast is shown.
            if (!session.isConnect) {
                // Each callback first calls the optional caller listener and then posts a
                // DeviceEvent with the matching status, so bus subscribers see the same state
                // changes.
                session.listener = object : SimpleSessionListener() {

                    override fun onConnected() {
                        listener?.onConnected()
                        BusUtils.post(
                            DeviceEvent(
                                mac, DeviceEvent.STATUS_CONNECTED
                            )
                        )
                    }

                    override fun onConnecting() {
                        listener?.onConnecting()
                        BusUtils.post(
                            DeviceEvent(
                                mac, DeviceEvent.STATUS_CONNECTING
                            )
                        )
                    }

                    override fun onDeviceNoSupport() {
                        listener?.onDeviceNoSupport()
                        BusUtils.post(
                            DeviceEvent(
                                mac, DeviceEvent.STATUS_DEVICE_NO_SUPPORT
                            )
                        )
                    }

                    override fun onDeviceNoFound() {
                        listener?.onDeviceNoFound()
                        BusUtils.post(
                            DeviceEvent(
                                mac, DeviceEvent.STATUS_DEVICE_NO_FOUND
                            )
                        )
                    }

                    override fun onDisconnected() {
                        listener?.onDisconnected()
                        BusUtils.post(
                            DeviceEvent(
                                mac, DeviceEvent.STATUS_DISCONNECTED
                            )
                        )
                    }

                    override fun onReady() {
                        listener?.onReady()
                        BusUtils.post(
                            DeviceEvent(
                                mac, DeviceEvent.STATUS_READY
                            )
                        )
                    }

                    override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
                        listener?.onError(device, message, errorCode)
                        BusUtils.post(
                            DeviceEvent(
                                mac, DeviceEvent.STATUS_ERROR
                            )
                        )
                    }

                    // Send results also carry the bytes and the success flag inside the event.
                    override fun onSendData(data: ByteArray, isSuccess: Boolean) {
                        listener?.onSendData(data, isSuccess)
                        BusUtils.post(
                            DeviceEvent(
                                mac,
                                DeviceEvent.STATUS_DATA_SEND,
                                data,
                                isSuccess
                            )
                        )
                    }
                }
                // A BleException from connect is reported as Bluetooth being off, both as a toast
                // and as a bus event.
                try {
                    session.connect()
                } catch (e: BleException) {
                    Kit.showErrorToast(R.string.bluetooth_un_enable)
                    BusUtils.post(
                        DeviceEvent(
                            mac, DeviceEvent.STATUS_BLUETOOTH_IS_NOT_TURNED_ON
                        )
                    )
                }
            } else {
                Kit.showToast(R.string.device_has_been_connected)
            }
        }
    }

    /**
     * Picks a builder by type key: three keys build a MeterSession with the same device type and
     * IoT ID, one of them also setting an MTU of 250, and the cable-lock key builds a
     * PersonalLockSession. Any other key leaves the result null.
     */
    private fun createSession(typeKey: String, mac: String, password: String?): ISession? {
        var session: ISession? = null
        when (typeKey) {
            "SoofunEBike_Ble_V1" -> {
                val builder = MeterSession.Builder()
                session =
                    builder.address(mac).aesKey(byteArrayOf()).deviceType("54").updateKey("").mtu(250).build()
                session.iotID = deviceType_IOT
            }
            "SoofunEBike_Circle_Ble_V1" -> {
                val builder = MeterSession.Builder()
                session =
                    builder.address(mac).aesKey(byteArrayOf()).deviceType("54").updateKey("").build()
                session.iotID = deviceType_IOT

            }
            "SoofunEBike_V1" -> {
                val builder = MeterSession.Builder()
                session = builder.address(mac).aesKey(byteArrayOf()).deviceType("54").updateKey("")
                    .build()
                session.iotID = deviceType_IOT
            }
            "Cable_Lock_Ble_V1" -> {
                // The lock's integer key is getDefaultPsw's result parsed as an int, so a
                // decrypted password that is not a decimal number makes parseInt throw
                // NumberFormatException.
                val builder = PersonalLockSession.Builder()
                session = builder.address(mac).keyOrg(byteArrayOf()).deviceIntKey(
                    Integer.parseInt(
                        getDefaultPsw(
                            typeKey, password
                        )
                    )
                ).build()
            }
        }
        return session
    }

    /**
     * Disconnects but keeps the map entry, so a later connect reuses the same session object.
     */
    fun disconnect(mac: String?) {
        val session = map[mac]
        session?.disConnect()
    }


    /**
     * Returns null for a null MAC without touching the map.
     */
    fun getSession(mac: String?): ISession? {
        return if (mac == null) {
            null
        } else map[mac]
    }

    /**
     * Disconnects before removing, so the session is not left connected without a map entry that
     * could reach it.
     */
    fun delete(mac: String) {
        disconnect(mac)
        map.remove(mac)
    }

    //do not disconnect connected devices
    fun removeMac(mac: String) {
        map.remove(mac)
    }

    /**
     * False for a null, empty or unknown MAC; otherwise the session's own connection flag.
     */
    fun isConnect(mac: String?): Boolean {
        if (TextUtils.isEmpty(mac)) {
            return false
        }
        val session = map[mac]
        return if (session != null) {
            session.isConnect
        } else false
    }

    /**
     * Every stored session is disconnected first, while it is still reachable through the map, and
     * then the map is emptied.
     */
    fun destroy() {
        for ((_, value) in map) {
            value.disConnect()
        }
        map.clear()
    }


    /**
     * 开锁状态
     */
    fun isUnlock(mac: String?): Boolean {
        // True only when SpUtils returns 1 for the key "<mac>_lock_status", e.g. MAC "AA" reads
        // "AA_lock_status"; an empty MAC is always false.
        return if (TextUtils.isEmpty(mac)) {
            false
        } else SpUtils.getIntNotSp(String.format("%s_lock_status", mac)) == 1
    }



    /**
     * 设备是否可操作
     */
    fun isOperable(context: Context, mac: String?, isCheckUnlock: Boolean): Boolean {
        // Connection is checked before lock state, so a disconnected device gets only the
        // connect-first toast, even when the unlock check is requested.
        if (!isConnect(mac)) {
            Kit.showErrorToast(context.getString(R.string.please_connect_the_device_first))
            return false
        }
        if (isCheckUnlock && !isUnlock(mac)) {
            Kit.showErrorToast(context.getString(R.string.please_unlock_first))
            return false
        }
        return true
    }

    /**
     * For the six known type keys, a non-empty password is decrypted with AESUtil.PHONE_KEY. An
     * empty password yields an empty string, except for the cable-lock key, which falls back to a
     * fixed default. Unknown keys also return an empty string.
     */
    fun getDefaultPsw(typeKey: String, password: String?): String {
        var ret = ""
        when (typeKey) {
            "SoofunBleBike_UART_V1" -> ret = if (TextUtils.isEmpty(password)) ret else AESUtil.aesDecrypt(
                password,
                AESUtil.PHONE_KEY
            )
            "SoofunEBike_Ble_V1" -> ret = if (TextUtils.isEmpty(password)) ret else AESUtil.aesDecrypt(
                password,
                AESUtil.PHONE_KEY
            )
            "SoofunEBike_Circle_Ble_V1" -> ret = if (TextUtils.isEmpty(password)) ret else AESUtil.aesDecrypt(
                password,
                AESUtil.PHONE_KEY
            )
            "SoofunEBike_V1" -> ret = if (TextUtils.isEmpty(password)) ret else AESUtil.aesDecrypt(
                password,
                AESUtil.PHONE_KEY
            )
            "Cable_Lock_Ble_V1" -> ret = if (TextUtils.isEmpty(password)) "1234" else AESUtil.aesDecrypt(
                password,
                AESUtil.PHONE_KEY
            )
            "SoofunBleBike_V1" -> ret = if (TextUtils.isEmpty(password)) ret else AESUtil.aesDecrypt(
                password,
                AESUtil.PHONE_KEY
            )
        }
        return ret
    }


    /**
     * 设备类型图标
     */
    fun getDeviceIcon(typeKey: String): Int {
        // Every branch and the fallback return the same drawable, so the result is identical for
        // any typeKey.
        when (typeKey) {
            "SoofunBleBike_UART_V1" -> {
                return R.drawable.default_device_press
            }
            "SoofunEBike_Ble_V1" -> {
                return R.drawable.default_device_press
            }
            "SoofunEBike_Circle_Ble_V1" -> {
                return R.drawable.default_device_press
            }
            "SoofunEBike_V1" -> {
                return R.drawable.default_device_press
            }
            "Cable_Lock_Ble_V1" -> {
                return R.drawable.default_device_press
            }
            "SoofunBleBike_V1" -> {
                return R.drawable.default_device_press
            }
        }
        return R.drawable.default_device_press
    }

    /**
     * 目标设备
     */
    fun isTargetDevice(typeKey: String?): Boolean {
        // Accepts exactly the six type keys that getDefaultPsw switches on; null is rejected
        // first.
        return typeKey != null && (typeKey == "SoofunEBike_V1" || typeKey == "SoofunEBike_Ble_V1" || typeKey == "SoofunBleBike_V1" || typeKey == "SoofunBleBike_UART_V1" || typeKey == "Cable_Lock_Ble_V1" || typeKey == "SoofunEBike_Circle_Ble_V1")
    }

    fun typeIsConnect(deviceBean: DeviceBean?): Boolean {
        var connectStatus = false
        // Two bike keys, which createSession has no branch for, are asked through
        // CalvadexBLEProxy; the rest use this object's map. A null bean becomes the string "null",
        // matches no branch and gives false, and a null MAC becomes an empty string, which
        // isConnect treats as not connected.
        when (deviceBean?.typeKey.toString()) {
            "SoofunBleBike_UART_V1" -> {
                connectStatus = CalvadexBLEProxy.isConnect(deviceBean?.mac ?: "")
            }
            "SoofunEBike_Ble_V1" -> {
                connectStatus = isConnect(deviceBean?.mac ?: "")
            }
            "SoofunEBike_Circle_Ble_V1" -> {
                connectStatus = isConnect(deviceBean?.mac ?: "")
            }
            "SoofunEBike_V1" -> {
                connectStatus = isConnect(deviceBean?.mac ?: "")
            }
            "Cable_Lock_Ble_V1" -> {
                connectStatus = isConnect(deviceBean?.mac ?: "")
            }
            "SoofunBleBike_V1" -> {
                connectStatus = CalvadexBLEProxy.isConnect(deviceBean?.mac ?: "")
            }
        }
        return connectStatus
    }


    /**
     * 获取默认头像
     */
    fun getDefaultHead(): Int {
        // Stays on head 1 when the stored gender is empty or not one of "1" to "4".
        var headId = R.drawable.default_head_1
        val sexStatus = SpUtils.getStringSp("sp_gender")
        if (!TextUtils.isEmpty(sexStatus)) {
            when (sexStatus) {
                "1" -> headId = R.drawable.default_head_1
                "2" -> headId = R.drawable.default_head_2
                "3" -> headId = R.drawable.default_head_3
                "4" -> headId = R.drawable.default_head_4
            }
        }
        return headId
    }


    /**
     * 获取GPS信号图标
     */
    fun getGpsNumImg(gpsNum: String?): Int {
        // Buckets a satellite count: below 3 gives gps_0, 3–6 gps_1, 7–10 gps_2, 11–14 gps_3 and
        // 15 or more gps_4, e.g. "8" gives gps_2. Null or empty gives gps_0, and non-numeric text
        // makes toInt throw NumberFormatException.
        var id = R.drawable.gps_0
        if (!TextUtils.isEmpty(gpsNum)) {
            val gps = gpsNum!!.toInt()
            if (gps < 3) {
                id = R.drawable.gps_0
            } else if (gps < 7) {
                id = R.drawable.gps_1
            } else if (gps < 11) {
                id = R.drawable.gps_2
            } else if (gps < 15) {
                id = R.drawable.gps_3
            } else {
                id = R.drawable.gps_4
            }
        }
        return id
    }


    /**
     * 获取网络信号图标
     */
    fun getSignalNumImg(signalNum: String?): Int {
        // Same scheme with bounds 4, 11, 18 and 25: e.g. "17" fails the tests against 4 and 11 but
        // passes the one against 18, giving signal_2. Non-numeric text also throws
        // NumberFormatException.
        var id = R.drawable.signal_0
        if (!TextUtils.isEmpty(signalNum)) {
            val signal = signalNum?.toInt()
            if (signal != null) {
                if (signal < 4) {
                    id = R.drawable.signal_0
                } else if (signal < 11) {
                    id = R.drawable.signal_1
                } else if (signal < 18) {
                    id = R.drawable.signal_2
                } else if (signal < 25) {
                    id = R.drawable.signal_3
                } else {
                    id = R.drawable.signal_4
                }
            }
        }
        return id
    }


    /**
     * 获取故障码对应的描述，未知故障码返回空串
     */
    fun getDeviceErrorInfo(context: Context, vehicleErrorCode: String): String {
        // A fresh local map of localized descriptions is built on every call and shadows the
        // session map. The code is then looked up in it, and a code without an entry returns an
        // empty string.
        val map = HashMap<String, String>()
        map[""] = context.getString(R.string.error_code1)
        map[""] = context.getString(R.string.error_code2)
        map[""] = context.getString(R.string.error_code3)
        map[""] = context.getString(R.string.error_code4)
        map[""] = context.getString(R.string.error_code5)
        map[""] = context.getString(R.string.error_code6)
        map[""] = context.getString(R.string.error_code7)
        map[""] = context.getString(R.string.error_code8)
        map[""] = context.getString(R.string.error_code9)
        map[""] = context.getString(R.string.error_code10)
        map[""] = context.getString(R.string.error_code11)
        map[""] = context.getString(R.string.error_code12)
        map[""] = context.getString(R.string.error_code13)
        map[""] = context.getString(R.string.error_code14)
        map[""] = context.getString(R.string.error_code15)
        map[""] = context.getString(R.string.error_code16)
        map[""] = context.getString(R.string.error_code17)
        map[""] = context.getString(R.string.error_code18)
        map[""] = context.getString(R.string.error_code19)
        map[""] = context.getString(R.string.error_code20)
        map[""] = context.getString(R.string.error_code21)
        map[""] = context.getString(R.string.error_code22)
        map[""] = context.getString(R.string.error_code23)
        map[""] = context.getString(R.string.error_code24)
        map[""] = context.getString(R.string.error_code25)
        map[""] = context.getString(R.string.error_code26)
        map[""] = context.getString(R.string.error_code27)
        map[""] = context.getString(R.string.error_code28)
        map[""] = context.getString(R.string.error_code29)
        map[""] = context.getString(R.string.error_code30)
        map[""] = context.getString(R.string.error_code31)
        map[""] = context.getString(R.string.error_code32)
        map[""] = context.getString(R.string.error_code33)
        map[""] = context.getString(R.string.error_code34)
        map[""] = context.getString(R.string.error_code35)
        map[""] = context.getString(R.string.error_code36)
        map[""] = context.getString(R.string.error_code37)
        map[""] = context.getString(R.string.error_code38)
        map[""] = context.getString(R.string.error_code39)
        map[""] = context.getString(R.string.error_code40)
        map[""] = context.getString(R.string.error_code41)
        map[""] = context.getString(R.string.error_code42)
        map[""] = context.getString(R.string.error_code43)
        map[""] = context.getString(R.string.error_code44)
        map[""] = context.getString(R.string.error_code45)
        map[""] = context.getString(R.string.error_code46)
        map[""] = context.getString(R.string.error_code47)
        map[""] = context.getString(R.string.error_code48)
        map[""] = context.getString(R.string.error_code49)
        map[""] = context.getString(R.string.error_code50)
        map[""] = context.getString(R.string.error_code51)
        map[""] = context.getString(R.string.error_code52)
        return if (map[vehicleErrorCode] != null) {
            map[vehicleErrorCode].toString()
        } else {
            ""
        }
    }
}
