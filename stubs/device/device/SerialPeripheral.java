// Stands in for the Bluetooth module of the meter e-bike and the cable lock: the BLE serial service (6e400001-…) on Peripheral.
package device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * A peripheral offering the widely used BLE serial service: the app writes to 6e400002-… and
 * switches on notifications of 6e400003-…, where the device answers. The written pieces are
 * joined into one stream; the device takes whole frames off its head (see {@link #onFrames}).
 */
abstract class SerialPeripheral extends Peripheral {

	static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	private final ByteArrayOutputStream in = new ByteArrayOutputStream();

	SerialPeripheral(String mac, String name) {
		super(mac, name);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		start(service);
	}

	/**
	 * Takes the whole frames at the head of the received bytes and returns how many bytes it took;
	 * the rest waits for more. Bytes that start no frame are the device's to skip.
	 */
	abstract int onFrames(byte[] received);

	/** Sends bytes to the app on the notify characteristic. */
	void send(byte[] bytes) {
		notify(NOTIFY, bytes);
	}

	@Override
	final void onWrite(UUID characteristic, byte[] value) {
		if (!characteristic.equals(WRITE))
			return;
		in.write(value, 0, value.length);
		byte[] received = in.toByteArray();
		int taken = onFrames(received);
		in.reset();
		in.write(received, taken, received.length - taken);
	}

	/** The link went down; bytes of an unfinished frame are dropped. */
	abstract void onLinkLost();

	@Override
	final void onLinkDown() {
		in.reset();
		onLinkLost();
	}
}
