/*
 * Runs address-filtered, low-latency scans, one per MacScanCallback, tracked in a map from the
 * caller's callback to the platform ScanCallback. A match, a scan failure and the timeout each
 * post to the main thread and race to call stop(); only the one that removes the map entry
 * reports, so the caller hears onDeviceFound or onDeviceNotFound once. init() must run first, or
 * getAdapter() returns null and startLeScan returns false.
 */
package com.soltavex.support.ble.utils.scan

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Low-energy scans for the library: each [MacScanCallback] gets its own scan filtered by address,
 * stopped when the device is found or the callback's timeout passes.
 */
@SuppressLint("MissingPermission")
object ScanUtils {

    private var app: Application? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Touched from the caller's thread and from the main thread, so every access locks it.
     */
    private val scans = HashMap<MacScanCallback, ScanCallback>()

    fun init(app: Application) {
        this.app = app
    }

    fun getAdapter(): BluetoothAdapter? {
        val manager = app?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        return manager?.adapter
    }

    fun isEnable(): Boolean = getAdapter()?.isEnabled == true

    /**
     * Returns false when Bluetooth is off, in which case the callback is not called.
     */
    fun startLeScan(callback: MacScanCallback): Boolean {
        val scanner = getAdapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return false
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                // The filter already narrows by address; this check drops any other device the
                // scanner still reports.
                if (!device.address.equals(callback.mac, ignoreCase = true)) {
                    return
                }
                handler.post {
                    if (stop(callback)) {
                        callback.onDeviceFound(device)
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                handler.post {
                    if (stop(callback)) {
                        callback.onDeviceNotFound()
                    }
                }
            }
        }
        synchronized(scans) {
            scans[callback] = scanCallback
        }
        val filter = ScanFilter.Builder().setDeviceAddress(callback.mac).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        // This delayed post is never removed; once a match has stopped the scan, stop() returns
        // false here and nothing is reported.
        handler.postDelayed({
            if (stop(callback)) {
                callback.onDeviceNotFound()
            }
        }, callback.timeout)
        return true
    }

    fun stopLeScan(callback: MacScanCallback) {
        stop(callback)
    }

    /** Returns true only for the first stop of a running scan. */
    private fun stop(callback: MacScanCallback): Boolean {
        val scanCallback = synchronized(scans) { scans.remove(callback) } ?: return false
        // If Bluetooth was turned off meanwhile the platform stop is skipped, but the entry is
        // still removed and true returned.
        getAdapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner?.stopScan(scanCallback)
        return true
    }
}
