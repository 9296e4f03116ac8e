/*
 * Describes one GATT operation on a single characteristic, either a read or a write of a fixed
 * byte array. The operation is fixed at construction, and executeCommand carries it out against a
 * connected BluetoothGatt.
 */
package com.ralrirex.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

final class DelayCommand extends BluetoothCommand {

	private static final String TAG = "DelayCommand";
	BluetoothDevice device;
	UUID characteristicUuid;
	UUID serviceUuid;
	public byte[] data=null;
	int delay = 0;
	boolean writeWithoutResponse;
	boolean isRead;

	/**
	 * This is the read form. No payload is kept, so getdata returns null, and the write-type flag
	 * is set but never consulted because isRead is true.
	 */
	public DelayCommand(BluetoothDevice device, UUID serviceUuid, UUID characteristic) {
		this.device = device;
		this.characteristicUuid = characteristic;
		this.serviceUuid = serviceUuid;
		this.writeWithoutResponse = true;
		this.delay = 0;
		this.isRead = true;
	}

	/**
	 * This is the write form. The array is stored as given and is later set as the
	 * characteristic's value.
	 */
	public DelayCommand(byte[] data,BluetoothDevice device, boolean writeWithoutResponse, UUID serviceUuid, UUID characteristic) {
		this.data = data;
		this.device = device;
		this.characteristicUuid = characteristic;
		this.serviceUuid = serviceUuid;
		this.writeWithoutResponse = writeWithoutResponse;
		this.delay = 0;
		this.isRead = false;
	}

	@Override
	public final byte[] getdata() {
		return this.data;
	}

	@Override
	public final void executeCommand(BluetoothGatt gatt) {
		if (gatt == null)
		{
			Util.print(TAG,"lost connection");
			return;
		}
		// The service and then the characteristic are looked up again on every call. A miss at
		// either step is only logged, and the command ends without issuing a GATT request.
		BluetoothGattService service = gatt.getService(serviceUuid);
		if (service == null) {
			Util.print(TAG,"service not found!");
			return;
		}				
		BluetoothGattCharacteristic character = service.getCharacteristic(this.characteristicUuid);
		if (character == null) {
			Util.print(TAG,"char not found!");
			return;
		}
	
		if (this.isRead) {
			gatt.readCharacteristic(character);
		} else {
			// The value and write type are set on the characteristic object first, and
			// writeCharacteristic then sends whatever value and type it holds at that moment.
			character.setValue(this.data);
			if (writeWithoutResponse) {
				character.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			} else {
				character.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			}
			gatt.writeCharacteristic(character);
		}
	}
}
