// Stands in for the Bluetooth LE radio of the vehicles (CAN/UART drives, meter e-bikes, cable lock): a peripheral on Robolectric's shadows.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A Bluetooth LE peripheral on Robolectric 4.18.1's shadows, for one test (the shadows are reset
 * between tests, so it is installed again in each).
 *
 * It advertises its name every ADVERTISING_INTERVAL ms of the main looper's clock while no link is
 * up, to the scans running on the default adapter: BluetoothAdapter.startLeScan callbacks and
 * BluetoothLeScanner scans (whose filters it honours). connectGatt on its BluetoothDevice reaches it
 * through ShadowBluetoothDevice's connection interceptor: it offers its services to that
 * BluetoothGatt, then stands between ShadowBluetoothGatt and the app's callback, so that it sees
 * the app's writes, the agreed MTU and the notifications the app switches on, and it accepts the
 * connection on the main looper. Reads are served by ShadowBluetoothGatt from the values of its
 * characteristics. Its answers are notifications in pieces of MTU - 3 bytes, sent only on
 * characteristics whose notifications the app has turned on. (ShadowBluetoothGattServer of 4.18.1
 * is not linked to a client BluetoothGatt, hence this way.)
 */
abstract class Peripheral {

	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final long ADVERTISING_INTERVAL = 100;
	private static final int RSSI = -60;

	final BluetoothDevice device;
	final Handler handler = new Handler(Looper.getMainLooper());
	private final byte[] advertisement;
	private List<BluetoothGattService> services;

	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean connected;
	private int mtu;
	private final Set<UUID> notifying = new HashSet<>();

	Peripheral(String mac, String name) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
		byte[] text = name.getBytes(StandardCharsets.UTF_8);
		advertisement = new byte[5 + text.length];
		advertisement[0] = 2;
		advertisement[1] = 0x01; // flags
		advertisement[2] = 0x06; // LE general discoverable, no BR/EDR
		advertisement[3] = (byte) (text.length + 1);
		advertisement[4] = 0x09; // complete local name
		System.arraycopy(text, 0, advertisement, 5, text.length);
	}

	/** Powers the peripheral up with its services: from now on it advertises and takes connections. */
	final void start(BluetoothGattService... offered) {
		services = Arrays.asList(offered);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		handler.post(advertise);
	}

	/** A write of the app on one of the characteristics, in the order the writes came. */
	abstract void onWrite(UUID characteristic, byte[] value);

	/** The link went down. */
	abstract void onLinkDown();

	/** Whether a link is up. */
	public boolean connected() {
		return connected;
	}

	BluetoothGattCharacteristic characteristic(UUID uuid) {
		for (BluetoothGattService service : services) {
			BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
			if (c != null)
				return c;
		}
		return null;
	}

	/** Sends value as notifications of characteristic, if the link is up and the app asked for them. */
	void notify(UUID characteristic, byte[] value) {
		if (!connected || !notifying.contains(characteristic))
			return;
		BluetoothGattCharacteristic c = characteristic(characteristic);
		int piece = mtu - 3;
		for (int pos = 0; pos < value.length; pos += piece) {
			byte[] part = Arrays.copyOfRange(value, pos, Math.min(value.length, pos + piece));
			c.setValue(part);
			app.onCharacteristicChanged(gatt, c, part.clone());
		}
	}

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (!connected && adapter.isEnabled()) {
				for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
					callback.onLeScan(device, RSSI, advertisement.clone());
				BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
				if (scanner != null) {
					ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), RSSI,
							SystemClock.elapsedRealtimeNanos());
					for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
						if (scan.scanCallback() != null && matches(scan.scanFilters(), result))
							scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
					}
				}
			}
			handler.postDelayed(this, ADVERTISING_INTERVAL);
		}
	};

	private static boolean matches(List<ScanFilter> filters, ScanResult result) {
		if (filters == null || filters.isEmpty())
			return true;
		for (ScanFilter filter : filters) {
			if (filter.matches(result))
				return true;
		}
		return false;
	}

	private void accept(BluetoothGatt newGatt) {
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		for (BluetoothGattService service : services) {
			shadow.addDiscoverableService(service);
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
					shadow.allowCharacteristicNotification(c);
			}
		}
		shadow.setGattCallback(new Link(shadow.getGattCallback()));
		handler.post(() -> {
			if (!shadow.isClosed())
				shadow.notifyConnection(device.getAddress());
		});
	}

	/** Between ShadowBluetoothGatt and the app's callback of one BluetoothGatt. */
	private final class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback appCallback;

		Link(BluetoothGattCallback appCallback) {
			this.appCallback = appCallback;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (connected && gatt != g)
					linkDown();
				gatt = g;
				app = appCallback;
				connected = true;
				mtu = 23;
			} else if (g == gatt && connected) {
				linkDown();
			}
			appCallback.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			appCallback.onServicesDiscovered(g, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
			if (g == gatt && status == BluetoothGatt.GATT_SUCCESS)
				mtu = newMtu;
			appCallback.onMtuChanged(g, newMtu, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (g == gatt && CCCD.equals(descriptor.getUuid())) {
				UUID uuid = descriptor.getCharacteristic().getUuid();
				if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
					notifying.add(uuid);
				else
					notifying.remove(uuid);
			}
			appCallback.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			final UUID uuid = characteristic.getUuid();
			final byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
			appCallback.onCharacteristicWrite(g, characteristic, status);
			if (g == gatt && connected && status == BluetoothGatt.GATT_SUCCESS) {
				handler.post(() -> {
					if (g == gatt && connected)
						onWrite(uuid, value);
				});
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value,
				int status) {
			appCallback.onCharacteristicRead(g, characteristic, value, status);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			appCallback.onCharacteristicRead(g, characteristic, status);
		}
	}

	private void linkDown() {
		connected = false;
		notifying.clear();
		onLinkDown();
	}
}
