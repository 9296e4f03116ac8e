package com.calvadex.commonutils.utils.scan

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Bluetooth LE scanning on the phone's adapter. init must run first (App.onCreate).
 */
@SuppressLint("MissingPermission")
object ScanUtils {
    private var bluetoothAdapter: BluetoothAdapter? = null
    private val handler = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothAdapter = bluetoothManager?.adapter
    }

    /**
     * Whether the phone has Bluetooth and it is switched on.
     */
    fun isEnable(): Boolean = bluetoothAdapter?.isEnabled == true

    fun enableBluetooth() {
        bluetoothAdapter?.enable()
    }

    /**
     * Starts a scan that reports to callback until stopLeScan or until its timeout passes.
     */
    fun startLeScan(callback: PeriodScanCallback) {
        val adapter = bluetoothAdapter ?: return
        handler.removeCallbacks(callback.timeoutRunnable)
        if (callback.period > 0) {
            handler.postDelayed(callback.timeoutRunnable, callback.period)
        }
        adapter.startLeScan(callback)
    }

    /**
     * Stops the scan before its timeout; the callback gets onScanCancel.
     */
    fun stopLeScan(callback: PeriodScanCallback) {
        handler.removeCallbacks(callback.timeoutRunnable)
        bluetoothAdapter?.stopLeScan(callback)
        callback.onScanCancel()
    }

    internal fun scanTimeout(callback: PeriodScanCallback) {
        bluetoothAdapter?.stopLeScan(callback)
        callback.onScanTimeout()
    }
}
