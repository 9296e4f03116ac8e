package com.ralrirex.lib;

import android.bluetooth.BluetoothDevice;

public interface PlBleScanCallback {

	/** Every scan result while PlBleService.scanDevices(true) runs; scanRecord is the raw advertisement. */
	void onDeviceFound(BluetoothDevice device, byte[] scanRecord, int rssi);
}
