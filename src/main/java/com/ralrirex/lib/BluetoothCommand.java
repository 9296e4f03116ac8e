package com.ralrirex.lib;

import android.bluetooth.BluetoothGatt;

/**
 * One queued GATT operation. PlBleService runs the queued commands one at a time: the next starts
 * when the previous one is answered by its write or read callback.
 */
abstract class BluetoothCommand {

	public abstract byte[] getdata();

	public abstract void executeCommand(BluetoothGatt gatt);
}
