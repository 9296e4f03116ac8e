package com.calvadex.commonutils.utils.scan

import android.bluetooth.BluetoothAdapter

/**
 * A LE scan callback with a period: ScanUtils stops the scan after timeout ms and calls
 * onScanTimeout, or calls onScanCancel when the scan is stopped before that.
 */
abstract class PeriodScanCallback(timeout: Long) : BluetoothAdapter.LeScanCallback {

    internal val period: Long = timeout

    /**
     * Posted by ScanUtils when the scan starts and removed when it is stopped early.
     */
    internal val timeoutRunnable = Runnable { ScanUtils.scanTimeout(this) }

    abstract fun onScanTimeout()

    abstract fun onScanCancel()
}
