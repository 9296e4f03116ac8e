/*
 * Runs a bound Android service that scans for, connects to and talks to a drive over Bluetooth LE
 * GATT, building request frames for either a UART link or a CAN link and decoding the drive's
 * answers. Connecting runs a fixed chain on the main thread: the GATT connection, service
 * discovery, an optional MTU request, one notification descriptor write at a time, and then the
 * ready state, which starts the command queue and two polling loops of one second each. Every
 * outgoing buffer is cut into MTU-sized pieces and queued as commands that run one at a time; each
 * command ends with its write or read callback, or with a timeout. Notifications are appended to a
 * byte buffer for their link, cut into checksummed frames, turned into text, cached in can_info or
 * uart_info and passed to the registered PlBleCallback. isCan() picks the link: it is CAN whenever
 * the CAN transmit characteristic was found.
 */
package com.ralrirex.lib;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

/**
 * GATT client for the CAN and UART drive systems.
 *
 * UART link (UUID_UART_WRITE / UUID_UART_NOTIFY), one frame:
 *   3A cmd len data[len] sum          sum = (cmd + len + data...) & 0xFF
 * A frame with len 0 reads item cmd, a frame with data writes it; the drive answers, and reports
 * on its own, with frames of the same form carrying the item's value. Cmd 0xD5 asks for the
 * version items, answered by cmd 0xD5 frames with data group(1..4) field(0..3) ascii[...]
 * (field 0 hardware, 1 software, 2 model, 3 serial number).
 *
 * CAN link (write UUID_CAN_TRANSMIT_TX, notify UUID_CAN_TRANSMIT_RX), one frame:
 *   5A op node index(u16) sub len data[len] sum   sum = (op ... last data byte) & 0xFF
 * op 01 read and 02 write from the app; 81 value (answer to a read or a write, or a report) and
 * 8F error (data: one status byte) from the drive. Objects of node 0: 0x2000 + item (the item
 * values below), 0x2089 the assist byte (level code in the low nibble, 0x0F walk, 0x10 sport
 * mode), 0x6300 maximum gear, 0x6303 auto shutdown minutes (255 never), 0x6011 and 0x6012 the
 * parameter pages 17 and 18 (page 17: 9 current limits then 9 speed limits, in percent). Nodes 1
 * to 4: 0x6000 to 0x6003 hardware version, software version, model and serial number in ascii.
 *
 * Item values, unsigned big-endian: 64 light (0/1), 68 speed, 72 max speed, 73 average speed and
 * 70 total mileage in tenths, 71 trip distance and 113 remaining range in hundredths, 74 gear,
 * 99 battery percent, 112 calories, 114 maximum gear, 0xAD auto shutdown minutes.
 *
 * Decoded values go to PlBleCallback.onDataReceived(cmd, text): items under their number, CAN
 * node objects under (node << 16) | index, the maximum gear as 0x72 and the auto shutdown as 0xAD,
 * a parameter page read as (0x6000 | page) with "0" when it was read.
 */
@SuppressLint("MissingPermission")
public class PlBleService extends Service {

	private static final String TAG = "PlBleService";

	public static final UUID UUID_UART_WRITE = UUID.fromString("d3a71001-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	public static final UUID UUID_UART_NOTIFY = UUID.fromString("d3a71002-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	public static final UUID UUID_CAN_TRANSMIT_TX = UUID.fromString("d3a72001-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	public static final UUID UUID_CAN_TRANSMIT_RX = UUID.fromString("d3a72002-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	public static final UUID UUID_CAN_FW = UUID.fromString("d3a72003-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	public static final UUID UUID_CAN_CONTROL = UUID.fromString("d3a72004-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	/** Device Name (Generic Access). */
	public static final UUID UUID_DEV_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
	/** Firmware Revision String (Device Information). */
	public static final UUID UUID_DEV_FW_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set to true when the link becomes ready and to false by resetLink; the app may also write
	 * it, so the service itself checks mReady instead.
	 */
	public static boolean mConnected = false;
	/**
	 * When set, it receives every notification from UUID_CAN_CONTROL through onReply; the service
	 * never creates it.
	 */
	public static CalvadexCanOtaHelper mCalvadexCanOtaHelper;
	/** CAN: the level code of each gear, index 0 being gear 0; known once the maximum gear is read. */
	public static int[] PAS_NUM_CUR;
	/** The current gear: CAN an index into PAS_NUM_CUR, UART the level itself (13 walk). */
	public static int local_pas_level = 0;
	/**
	 * The maximum gear as last read from either link, unchanged by a failed read.
	 */
	public static int pas_max_level = 0;
	/** CAN: the level code of the current gear, without the sport bit. */
	public static int local_pas_num = 0;

	/**
	 * The service instance in use, set in onCreate and read by the static send_data_encry;
	 * onDestroy clears it only if no newer instance has replaced it.
	 */
	private static PlBleService sInstance;

	private static final int UART_HEAD = 0x3A;
	private static final int CAN_HEAD = 0x5A;
	private static final int CAN_READ = 0x01;
	private static final int CAN_WRITE = 0x02;
	private static final int CAN_VALUE = 0x81;
	private static final int CAN_ERROR = 0x8F;
	private static final int OBJ_ITEM = 0x2000;
	private static final int OBJ_ASSIST = 0x2089;
	private static final int OBJ_MAX_GEAR = 0x6300;
	private static final int OBJ_SHUTDOWN = 0x6303;
	private static final int OBJ_NODE_INFO = 0x6000;
	/**
	 * Same value as OBJ_NODE_INFO. Node 0 objects use it with a page number (0x6011, 0x6012),
	 * while nodes 1 to 4 use it with a field offset of 0 to 3.
	 */
	private static final int OBJ_PARAM = 0x6000;
	private static final int PAGE_PARAM1 = 17;
	/**
	 * The order the nodes' versions are read in (meter, battery, controller, sensor): the order of
	 * the app's version rows, which take the sensor's serial number as the end of the reading.
	 */
	private static final int[] VERSION_ORDER = {3, 4, 2, 1};
	private static final int PARAM_GEARS = 9;
	private static final int PAS_WALK = 0x0F;
	private static final int PAS_SPORT = 0x10;
	private static final int UART_VERSION = 0xD5;

	private static final int CMD_LIGHT = 64;
	private static final int CMD_GEAR = 74;
	private static final int CMD_SET_PAS = 137;
	private static final int CMD_SET_LIGHT = 163;
	private static final int CMD_MAX_GEAR = 0x72;
	private static final int CMD_SHUTDOWN = 0xAD;
	private static final int CMD_SPORT = 174;
	private static final int CMD_ECO = 175;

	/**
	 * Read by runnable_set_controller on CAN, after the assist byte; itemObject maps the max gear
	 * and shutdown items to their own objects.
	 */
	private static final int[] CONTROLLER_ITEMS = {CMD_LIGHT, CMD_MAX_GEAR, CMD_SHUTDOWN};
	/**
	 * Polled every COMMON_PERIOD on either link: speed, total mileage, trip distance, max speed,
	 * average speed, battery, calories and remaining range.
	 */
	private static final int[] COMMON_ITEMS = {68, 70, 71, 72, 73, 99, 112, 113};
	private static final long CONTROLLER_PERIOD = 1000;
	private static final long COMMON_PERIOD = 1000;
	/**
	 * Time in ms that executeNext waits for a write or read callback before mCommandTimeout ends
	 * the command, so one lost callback cannot stall the queue.
	 */
	private static final long COMMAND_TIMEOUT = 1000;

	public class LocalBinder extends Binder {
		public PlBleService getService() {
			return PlBleService.this;
		}
	}

	/** A value read from the CAN drive. */
	public static class CanInfo {
		/** (node << 24) | (index << 8) | sub */
		public int cmd_id;
		/** The cmd the value is reported under in onDataReceived. */
		public int cmd_id_temp;
		public String str_info;
		public String str_value;
		/** The node's software version, when read. */
		public String device_ver;
	}

	/** A value read from the UART drive. */
	public static class UartInfo {
		public int cmd_id;
		public String str_info;
		public String str_value;
	}

	/** Parameter page 17: per gear slot, the current limit and the speed limit in percent. */
	public class CanParam {
		public byte[] current_limit;
		public byte[] speed_limit;

		/** Writes both limits to the drive. */
		public void set_param() {
			// Both arrays are filled only by canValue after a successful read of page 17, so a
			// write before that read is refused.
			if (current_limit == null || speed_limit == null) {
				Util.print(TAG, "parameters not read yet");
				return;
			}
			// Page layout is 9 current limits in bytes 0 to 8, then 9 speed limits in bytes 9 to
			// 17. A shorter array fills only its leading slots and the rest stay 0; a longer one
			// is cut at 9.
			byte[] page = new byte[PARAM_GEARS * 2];
			System.arraycopy(current_limit, 0, page, 0, Math.min(PARAM_GEARS, current_limit.length));
			System.arraycopy(speed_limit, 0, page, PARAM_GEARS, Math.min(PARAM_GEARS, speed_limit.length));
			sendCan(canFrame(CAN_WRITE, 0, OBJ_PARAM | PAGE_PARAM1, 0, page));
		}
	}

	/**
	 * Cache of every decoded CAN value, keyed by CanInfo.cmd_id; putCanInfo updates entries in
	 * place and never removes them.
	 */
	public final ArrayList<CanInfo> can_info = new ArrayList<>();
	public final ArrayList<UartInfo> uart_info = new ArrayList<>();
	public final CanParam canParam1 = new CanParam();

	private final IBinder mBinder = new LocalBinder();
	private Handler mHandler;
	private BluetoothAdapter mAdapter;
	private PlBleCallback mCallback;
	private PlBleScanCallback mScanCallback;
	private boolean mScanning;

	private BluetoothGatt mGatt;
	private BluetoothDevice mDevice;
	private int mRequestMtu;
	/**
	 * The default ATT MTU. A send piece is mMtu - 3 bytes, so 20 bytes until onMtuChanged reports
	 * a larger value.
	 */
	private int mMtu = 23;
	private ArrayList<UUID> mWriteList;
	private ArrayList<UUID> mNotifyList;
	private ArrayList<UUID> mReadList;
	/** Characteristic to its service, for those the device has. */
	private final HashMap<UUID, UUID> mFoundChars = new HashMap<>();
	/**
	 * Notify characteristics still waiting for their descriptor write; enableNextNotify takes them
	 * one at a time, because only one GATT operation may be outstanding.
	 */
	private final LinkedList<UUID> mPendingNotify = new LinkedList<>();
	/**
	 * FIFO of queued GATT reads and write pieces; executeNext starts them one at a time.
	 */
	private final LinkedList<BluetoothCommand> mCommands = new LinkedList<>();
	/**
	 * The command whose callback is awaited; executeNext starts nothing else while it is non-null.
	 */
	private BluetoothCommand mCurrentCommand;
	/** Notifications are on; mConnected is also written by the app, so the link keeps its own flag. */
	private boolean mReady;

	/**
	 * Bytes received but not yet forming a whole frame. takeFrames keeps the remainder, so a frame
	 * that arrives split across several notifications is rebuilt here.
	 */
	private final ByteArrayOutputStream mUartStream = new ByteArrayOutputStream();
	private final ByteArrayOutputStream mCanStream = new ByteArrayOutputStream();
	/**
	 * Sport bit of the last assist byte read. process_can_cmd keeps it when setting a gear, so
	 * changing the level does not turn sport mode off.
	 */
	private boolean mSport;
	/** The CAN node whose versions are being read, 0 when none. */
	private int mVersionNode;
	/** How many entries of VERSION_ORDER have been asked for. */
	private int mVersionStep;
	/**
	 * Node to its software version text (field 1), copied into CanInfo.device_ver for that node's
	 * entries.
	 */
	private final HashMap<Integer, String> mNodeVersions = new HashMap<>();

	/**
	 * Runs COMMAND_TIMEOUT ms after a command starts unless commandDone removes it first; it then
	 * moves the queue on as if the command had finished.
	 */
	private final Runnable mCommandTimeout = new Runnable() {
		@Override
		public void run() {
			Util.print(TAG, "command not answered");
			commandDone();
		}
	};

	/**
	 * Posted by commandDone after the finished command's delay, which spaces commands apart.
	 */
	private final Runnable mNextCommand = new Runnable() {
		@Override
		public void run() {
			executeNext();
		}
	};

	/**
	 * Controller poll: every CONTROLLER_PERIOD ms it sends one buffer of read frames, either the
	 * assist byte plus CONTROLLER_ITEMS on CAN or gear, light and max gear on UART. It reposts
	 * itself at the end, so the loop stops once mReady is false or the runnable is removed.
	 */
	private final Runnable runnable_set_controller = new Runnable() {
		@Override
		public void run() {
			if (!mReady)
				return;
			if (isCan()) {
				// All frames of one poll are joined into one buffer and queued in one send. On
				// CAN, 4 frames of 8 bytes make 32 bytes, which at the default MTU goes out as
				// pieces of 20 and 12 bytes.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				writeFrame(out, canFrame(CAN_READ, 0, OBJ_ASSIST, 0, null));
				for (int item : CONTROLLER_ITEMS)
					writeFrame(out, canFrame(CAN_READ, 0, itemObject(item), 0, null));
				sendCan(out.toByteArray());
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				writeFrame(out, uartFrame(CMD_GEAR, null));
				writeFrame(out, uartFrame(CMD_LIGHT, null));
				writeFrame(out, uartFrame(CMD_MAX_GEAR, null));
				sendUart(out.toByteArray());
			}
			mHandler.postDelayed(this, CONTROLLER_PERIOD);
		}
	};

	/**
	 * Common poll, the same pattern as the controller poll: one read frame per COMMON_ITEMS entry,
	 * sent as one buffer and reposted every COMMON_PERIOD ms while mReady is true.
	 */
	private final Runnable runnable_common_info = new Runnable() {
		@Override
		public void run() {
			if (!mReady)
				return;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int item : COMMON_ITEMS) {
				if (isCan())
					writeFrame(out, canFrame(CAN_READ, 0, itemObject(item), 0, null));
				else
					writeFrame(out, uartFrame(item, null));
			}
			if (isCan())
				sendCan(out.toByteArray());
			else
				sendUart(out.toByteArray());
			mHandler.postDelayed(this, COMMON_PERIOD);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// Every GATT callback is reposted to this main-thread handler, so the link state is only
		// touched on one thread and the callbacks are called on the main thread.
		mHandler = new Handler(Looper.getMainLooper());
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null)
			mAdapter = manager.getAdapter();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Stops the scan and the polls and asks for a disconnect; the GATT is then closed at once,
		// so the disconnect callback is normally not delivered, and all pending handler work is
		// dropped.
		scanDevices(false);
		disconnect();
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		if (sInstance == this)
			sInstance = null;
		super.onDestroy();
	}

	public void registerBleCallback(PlBleCallback callback) {
		mCallback = callback;
	}

	public void registerBleScanCallback(PlBleScanCallback callback) {
		mScanCallback = callback;
	}

	/**
	 * Passes each result to the scan callback registered at that moment; a result with no scan
	 * record is passed with a null record.
	 */
	private final ScanCallback mLeScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			PlBleScanCallback callback = mScanCallback;
			if (callback != null) {
				byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
				callback.onDeviceFound(result.getDevice(), record, result.getRssi());
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Util.print(TAG, "scan failed " + errorCode);
			// A failed scan clears the flag so that the next scanDevices(true) can start again.
			mScanning = false;
		}
	};

	public void scanDevices(boolean enable) {
		// With no adapter or Bluetooth turned off, both start and stop return without changing
		// mScanning.
		if (mAdapter == null || !mAdapter.isEnabled())
			return;
		BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
		if (scanner == null)
			return;
		// mScanning makes start and stop idempotent: a second start or a stop without a start does
		// nothing.
		if (enable && !mScanning) {
			mScanning = true;
			scanner.startScan(mLeScanCallback);
		} else if (!enable && mScanning) {
			mScanning = false;
			scanner.stopScan(mLeScanCallback);
		}
	}

	public BluetoothDevice getDevice(String mac) {
		// Returns null for a missing adapter or a malformed address rather than letting
		// getRemoteDevice throw.
		if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac))
			return null;
		return mAdapter.getRemoteDevice(mac);
	}

	/**
	 * Connects, finds the characteristics of the lists, asks for bleMtuSize, turns on the
	 * notifications and then reports status 2.
	 */
	public void connect(BluetoothDevice device, int bleMtuSize, ArrayList<UUID> writeList,
			ArrayList<UUID> notifyList, ArrayList<UUID> readList) {
		// Any earlier GATT is closed first, so its late callbacks fail the gatt != mGatt checks
		// and cannot touch the new link.
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		resetLink();
		mDevice = device;
		mRequestMtu = bleMtuSize;
		// Resets to the default MTU because an MTU agreed on an earlier link does not carry over.
		mMtu = 23;
		mWriteList = writeList;
		mNotifyList = notifyList;
		mReadList = readList;
		reportStatus(0);
		// autoConnect false makes a direct connection attempt over LE. A null return is reported
		// as status 5 at once, since no callback will follow.
		mGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
		if (mGatt == null)
			reportStatus(5);
	}

	public void disconnect() {
		// Only stops the polls and starts the disconnect; the link state is cleared when the
		// disconnect callback arrives.
		remove_runnable_set_controller();
		remove_runnable_common_info();
		if (mGatt != null)
			mGatt.disconnect();
	}

	/**
	 * Puts the link back to the not-ready state: it drops queued and in-flight commands with their
	 * timers, partial frames, the version walk and both polls. It is called before a new
	 * connection and on every loss of connection.
	 */
	private void resetLink() {
		mReady = false;
		mConnected = false;
		mFoundChars.clear();
		mPendingNotify.clear();
		mCommands.clear();
		mCurrentCommand = null;
		mHandler.removeCallbacks(mCommandTimeout);
		mHandler.removeCallbacks(mNextCommand);
		mUartStream.reset();
		mCanStream.reset();
		mVersionNode = 0;
		mVersionStep = 0;
		remove_runnable_set_controller();
		remove_runnable_common_info();
	}

	private void reportStatus(int status) {
		// Status is reported only once a device has been set by connect.
		if (mCallback != null && mDevice != null)
			mCallback.onDeviceStatusChanged(mDevice.getAddress(), status);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Callbacks from a GATT that has since been closed or replaced are ignored.
					if (gatt != mGatt)
						return;
					if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
						// Discovery is started only after a successful connection; if it cannot
						// start, the link is dropped, and the disconnect callback then reports the
						// failure.
						if (!gatt.discoverServices()) {
							Util.print(TAG, "service discovery did not start");
							gatt.disconnect();
						}
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED
							|| status != BluetoothGatt.GATT_SUCCESS) {
						resetLink();
						gatt.close();
						mGatt = null;
						reportStatus(status == BluetoothGatt.GATT_SUCCESS ? 1 : 5);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mGatt)
						return;
					if (status != BluetoothGatt.GATT_SUCCESS) {
						gatt.disconnect();
						return;
					}
					// servicesFound runs on the main thread, after the check that this GATT is
					// still the current one.
					servicesFound(gatt);
				}
			});
		}

		@Override
		public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mGatt)
						return;
					// On a failed MTU request mMtu keeps its old value, and the reported value and
					// the notification chain go on with it.
					if (status == BluetoothGatt.GATT_SUCCESS)
						mMtu = mtu;
					if (mCallback != null)
						mCallback.onMtuChanged(mMtu);
					// This is the step after requestMtu in servicesFound: the notification chain
					// starts only once the MTU exchange is over.
					enableNextNotify();
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mGatt)
						return;
					if (status != BluetoothGatt.GATT_SUCCESS)
						Util.print(TAG, "notification not enabled, status " + status);
					// Each descriptor write, good or bad, moves the chain to the next
					// notification, so one refused descriptor does not stop the link from becoming
					// ready.
					enableNextNotify();
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				final int status) {
			final UUID uuid = characteristic.getUuid();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mGatt)
						return;
					// A write callback with no command in flight, for example one arriving after
					// the timeout, is dropped.
					BluetoothCommand command = mCurrentCommand;
					if (command == null)
						return;
					if (status == BluetoothGatt.GATT_SUCCESS) {
						if (mCallback != null)
							mCallback.onDataSent(command.getdata(), uuid);
					} else {
						Util.print(TAG, "write failed, status " + status);
					}
					// Ends the command even after a failed write, so the queue keeps moving; the
					// data is not sent again.
					commandDone();
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				byte[] value, int status) {
			charRead(gatt, characteristic.getUuid(), value, status);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				int status) {
			// The value is copied because the runnable runs later and the characteristic's stored
			// value may change before then.
			charRead(gatt, characteristic.getUuid(), copy(characteristic.getValue()), status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				byte[] value) {
			charChanged(gatt, characteristic.getUuid(), copy(value));
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			charChanged(gatt, characteristic.getUuid(), copy(characteristic.getValue()));
		}
	};

	/**
	 * Matches every discovered characteristic against the three requested lists and records the
	 * service of each match; when a UUID appears in more than one service, the first service wins.
	 * The callback receives the matches even when the link is then given up.
	 */
	private void servicesFound(BluetoothGatt gatt) {
		ArrayList<UUID> write = new ArrayList<>();
		ArrayList<UUID> notify = new ArrayList<>();
		ArrayList<UUID> read = new ArrayList<>();
		mFoundChars.clear();
		for (android.bluetooth.BluetoothGattService service : gatt.getServices()) {
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				UUID uuid = c.getUuid();
				boolean wanted = false;
				if (mWriteList != null && mWriteList.contains(uuid)) {
					write.add(uuid);
					wanted = true;
				}
				if (mNotifyList != null && mNotifyList.contains(uuid)) {
					notify.add(uuid);
					wanted = true;
				}
				if (mReadList != null && mReadList.contains(uuid)) {
					read.add(uuid);
					wanted = true;
				}
				if (wanted && !mFoundChars.containsKey(uuid))
					mFoundChars.put(uuid, service.getUuid());
			}
		}
		if (mCallback != null)
			mCallback.onCharFound(write, notify, read);
		// At least one drive write characteristic must exist; without either one the link is
		// dropped.
		if (!mFoundChars.containsKey(UUID_CAN_TRANSMIT_TX) && !mFoundChars.containsKey(UUID_UART_WRITE)) {
			Util.print(TAG, "no drive characteristics");
			gatt.disconnect();
			return;
		}
		mPendingNotify.clear();
		mPendingNotify.addAll(notify);
		// Requested reads are only queued here. They start when enableNextNotify makes the link
		// ready and calls executeNext.
		for (UUID uuid : read)
			mCommands.add(new DelayCommand(mDevice, mFoundChars.get(uuid), uuid));
		// The MTU is requested only when it is larger than the current one. If it is not larger,
		// or requestMtu returns false, no onMtuChanged will come, so the notification chain starts
		// here instead.
		if (mRequestMtu <= mMtu || !gatt.requestMtu(mRequestMtu))
			enableNextNotify();
	}

	/** Turns on the next notification; after the last one the link is ready. */
	@SuppressWarnings("deprecation")
	private void enableNextNotify() {
		// The mReady check stops a second run, for example from a late descriptor callback, from
		// setting up the ready state twice.
		if (mGatt == null || mReady)
			return;
		// At most one descriptor write is in flight: the method returns as soon as a write starts,
		// and onDescriptorWrite calls it again. A characteristic that is refused or has no CCCD is
		// skipped without waiting.
		while (!mPendingNotify.isEmpty()) {
			UUID uuid = mPendingNotify.poll();
			BluetoothGattCharacteristic c = mGatt.getService(mFoundChars.get(uuid)).getCharacteristic(uuid);
			if (!mGatt.setCharacteristicNotification(c, true)) {
				Util.print(TAG, "notification refused: " + uuid);
				continue;
			}
			BluetoothGattDescriptor cccd = c.getDescriptor(UUID_CCCD);
			if (cccd == null)
				continue;
			cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (mGatt.writeDescriptor(cccd))
				return;
		}
		// Reached only when no notification is pending and no descriptor write was started; this
		// is the one place where the link becomes ready.
		mReady = true;
		mConnected = true;
		reportStatus(2);
		executeNext();
		start_runnable_set_controller();
		start_runnable_common_info();
	}

	private void charRead(final BluetoothGatt gatt, final UUID uuid, final byte[] value, final int status) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (gatt != mGatt)
					return;
				if (mCallback != null) {
					mCallback.onCharRead(status, value, uuid);
					// The name check runs only when a callback is registered; a successful read of
					// the Device Name is compared with the advertised name, and a differing name
					// gives true.
					if (UUID_DEV_NAME.equals(uuid) && status == BluetoothGatt.GATT_SUCCESS && value != null) {
						String name = new String(value, StandardCharsets.UTF_8);
						mCallback.onDeviceNameChanged(!name.equals(mDevice.getName()));
					}
				}
				// Any read result ends the current command, whatever its UUID.
				if (mCurrentCommand != null)
					commandDone();
			}
		});
	}

	private void charChanged(final BluetoothGatt gatt, final UUID uuid, final byte[] value) {
		// Null values are dropped before posting, so the parsers always receive a byte array.
		if (value == null)
			return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (gatt != mGatt)
					return;
				if (UUID_UART_NOTIFY.equals(uuid)) {
					// The bytes are appended before parsing, so a frame split across notifications
					// is decoded once its last piece arrives.
					mUartStream.write(value, 0, value.length);
					parseUart();
				} else if (UUID_CAN_TRANSMIT_RX.equals(uuid)) {
					mCanStream.write(value, 0, value.length);
					parseCan();
				} else if (UUID_CAN_CONTROL.equals(uuid)) {
					if (mCalvadexCanOtaHelper != null)
						mCalvadexCanOtaHelper.onReply(value);
				}
			}
		});
	}

	// ---------------------------------------------------------------- sending

	/**
	 * Queues data for the characteristic uuid, in pieces of MTU - 3 bytes.
	 * Returns 0, or Util.PL_BT_ERR when there is no link or the device lacks uuid.
	 */
	public static int send_data_encry(byte[] data, UUID uuid, boolean writeWithoutResponse) {
		PlBleService service = sInstance;
		if (service == null || data == null)
			return Util.PL_BT_ERR;
		return service.send(data, uuid, writeWithoutResponse);
	}

	/**
	 * Cuts data into pieces of mMtu - 3 bytes without regard to frame boundaries; at the default
	 * MTU of 23, a 45-byte buffer becomes pieces of 20, 20 and 5 bytes. All pieces are queued
	 * before sending starts, so they go out in order, with no other command between them.
	 */
	private int send(byte[] data, UUID uuid, boolean writeWithoutResponse) {
		UUID serviceUuid = mFoundChars.get(uuid);
		// Sending needs a ready link; writes made during connection setup are refused rather than
		// queued.
		if (mGatt == null || !mReady || serviceUuid == null) {
			Util.print(TAG, "cannot send to " + uuid);
			return Util.PL_BT_ERR;
		}
		int piece = mMtu - 3;
		for (int pos = 0; pos < data.length; pos += piece) {
			byte[] part = new byte[Math.min(piece, data.length - pos)];
			System.arraycopy(data, pos, part, 0, part.length);
			mCommands.add(new DelayCommand(part, mDevice, writeWithoutResponse, serviceUuid, uuid));
		}
		executeNext();
		return 0;
	}

	private int sendCan(byte[] data) {
		return send(data, UUID_CAN_TRANSMIT_TX, true);
	}

	private int sendUart(byte[] data) {
		return send(data, UUID_UART_WRITE, true);
	}

	private void executeNext() {
		// Only one GATT operation runs at a time; when a command is in flight, the next one is
		// started later from commandDone.
		if (mCurrentCommand != null || mGatt == null || mCommands.isEmpty())
			return;
		mCurrentCommand = mCommands.poll();
		// The timeout is armed before the command runs, so a command that fails without a callback
		// still ends after COMMAND_TIMEOUT.
		mHandler.postDelayed(mCommandTimeout, COMMAND_TIMEOUT);
		mCurrentCommand.executeCommand(mGatt);
	}

	private void commandDone() {
		mHandler.removeCallbacks(mCommandTimeout);
		BluetoothCommand done = mCurrentCommand;
		mCurrentCommand = null;
		// Only a DelayCommand adds a gap before the next command; any other command is followed at
		// once.
		int delay = done instanceof DelayCommand ? ((DelayCommand) done).delay : 0;
		mHandler.postDelayed(mNextCommand, delay);
	}

	private boolean isCan() {
		return mFoundChars.containsKey(UUID_CAN_TRANSMIT_TX);
	}

	// ---------------------------------------------------------------- commands

	/** Sets an item of the CAN drive: cmd as in onDataReceived, param its value, data raw bytes instead of param. */
	public void process_can_cmd(int cmd, int param, Object data) {
		// By default the value is the low byte of param; a byte[] in data replaces it as the raw
		// value.
		byte[] value = data instanceof byte[] ? (byte[]) data : new byte[]{(byte) param};
		int node = 0;
		int index;
		switch (cmd) {
			case CMD_SET_PAS:
				index = OBJ_ASSIST;
				// The level is kept to the low nibble and the current sport bit is added; for
				// example param 3 with sport on sends 0x13.
				value = new byte[]{(byte) ((param & 0x0F) | (mSport ? PAS_SPORT : 0))};
				break;
			case CMD_SPORT:
			case CMD_ECO:
				index = OBJ_ASSIST;
				break;
			case CMD_SET_LIGHT:
				index = OBJ_ITEM | CMD_LIGHT;
				break;
			default:
				// Commands above 0xFF carry node and object as (node << 16) | index, the form used
				// in onDataReceived; for example 0x36000 writes object 0x6000 of node 3.
				if (cmd > 0xFF) {
					node = (cmd >> 16) & 0xFF;
					index = cmd & 0xFFFF;
				} else {
					// Item numbers go through itemObject, so 0x72 and 0xAD write their own objects
					// and not 0x2000 + item.
					index = itemObject(cmd);
				}
				break;
		}
		sendCan(canFrame(CAN_WRITE, node, index, 0, value));
	}

	/** Sets an item of the UART drive; 0xD5 asks for the versions. */
	public void process_uart_cmd(int cmd, int param) {
		// The frame always has one data byte, the low byte of param.
		sendUart(uartFrame(cmd, new byte[]{(byte) param}));
	}

	/** CAN: the versions of the nodes, one node after the other in VERSION_ORDER. UART: the version items. */
	public void get_base_info() {
		if (isCan()) {
			// Starts the walk from the first node; each node's serial number answer, or an error
			// on its first field, calls get_next_device_ver for the next node.
			mVersionStep = 0;
			get_next_device_ver();
		} else {
			process_uart_cmd(UART_VERSION, 0);
		}
	}

	/** Reads the versions of the node after the last one read. */
	public void get_next_device_ver() {
		// After all four nodes the walk state is cleared, so version answers that arrive later no
		// longer advance it.
		if (mVersionStep >= VERSION_ORDER.length) {
			mVersionStep = 0;
			mVersionNode = 0;
			return;
		}
		mVersionNode = VERSION_ORDER[mVersionStep++];
		get_can_node_info(mVersionNode);
	}

	public void get_can_node_info(int node) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Asks for the four fields (0x6000 to 0x6003) in one buffer. The serial number is asked
		// for last and answered last if the node keeps the order, and canValue takes it as the end
		// of that node.
		for (int field = 0; field < 4; field++)
			writeFrame(out, canFrame(CAN_READ, node, OBJ_NODE_INFO + field, 0, null));
		sendCan(out.toByteArray());
	}

	/** Reads parameter page 17 or 18. */
	public void get_can_param_info(int page) {
		sendCan(canFrame(CAN_READ, 0, OBJ_PARAM | page, 0, null));
	}

	public void get_battery_info() {
		if (isCan())
			sendCan(canFrame(CAN_READ, 0, itemObject(99), 0, null));
		else
			sendUart(uartFrame(99, null));
	}

	public void start_runnable_set_controller() {
		// Removes any pending run before posting, so repeated starts never leave two loops
		// running.
		mHandler.removeCallbacks(runnable_set_controller);
		mHandler.post(runnable_set_controller);
	}

	public void remove_runnable_set_controller() {
		mHandler.removeCallbacks(runnable_set_controller);
	}

	public void start_runnable_common_info() {
		mHandler.removeCallbacks(runnable_common_info);
		mHandler.post(runnable_common_info);
	}

	public void remove_runnable_common_info() {
		mHandler.removeCallbacks(runnable_common_info);
	}

	// ---------------------------------------------------------------- frames

	private static int itemObject(int item) {
		// Maps an item number to its CAN object. For example, 68 gives 0x2044, 0x72 gives 0x6300
		// and 0xAD gives 0x6303.
		if (item == CMD_MAX_GEAR)
			return OBJ_MAX_GEAR;
		if (item == CMD_SHUTDOWN)
			return OBJ_SHUTDOWN;
		return OBJ_ITEM | item;
	}

	/**
	 * Frame layout is head, op, node, index high, index low, sub, len, data, sum: 8 bytes plus the
	 * data. The sum covers op up to the last data byte; for example, a read of 0x2044 on node 0 is
	 * 5A 01 00 20 44 00 00 with sum 01+20+44 = 65.
	 */
	private static byte[] canFrame(int op, int node, int index, int sub, byte[] data) {
		int len = data == null ? 0 : data.length;
		byte[] frame = new byte[8 + len];
		frame[0] = (byte) CAN_HEAD;
		frame[1] = (byte) op;
		frame[2] = (byte) node;
		frame[3] = (byte) (index >> 8);
		frame[4] = (byte) index;
		frame[5] = (byte) sub;
		// len is one byte, so the data of a single frame must stay within 255 bytes.
		frame[6] = (byte) len;
		if (len > 0)
			System.arraycopy(data, 0, frame, 7, len);
		frame[7 + len] = sum(frame, 1, 7 + len);
		return frame;
	}

	/**
	 * Frame layout is head, cmd, len, data, sum. For example, a read of item 68 is 3A 44 00 44,
	 * where the sum is 0x44 + 0x00.
	 */
	private static byte[] uartFrame(int cmd, byte[] data) {
		int len = data == null ? 0 : data.length;
		byte[] frame = new byte[4 + len];
		frame[0] = (byte) UART_HEAD;
		frame[1] = (byte) cmd;
		frame[2] = (byte) len;
		if (len > 0)
			System.arraycopy(data, 0, frame, 3, len);
		frame[3 + len] = sum(frame, 1, 3 + len);
		return frame;
	}

	/**
	 * Adds buf[from] up to buf[to - 1] as unsigned bytes and keeps the low 8 bits; for example,
	 * 0x80 + 0x90 = 0x110 gives 0x10.
	 */
	private static byte sum(byte[] buf, int from, int to) {
		int s = 0;
		for (int i = from; i < to; i++)
			s += buf[i] & 0xFF;
		return (byte) s;
	}

	private static void writeFrame(ByteArrayOutputStream out, byte[] frame) {
		out.write(frame, 0, frame.length);
	}

	private static byte[] copy(byte[] value) {
		return value == null ? null : value.clone();
	}

	/**
	 * Takes the whole frames off the front of stream; bytes that do not start a frame with a good
	 * checksum are dropped one by one. headerSize counts the bytes up to and with the length byte.
	 */
	private static ArrayList<byte[]> takeFrames(ByteArrayOutputStream stream, int head, int headerSize) {
		ArrayList<byte[]> frames = new ArrayList<>();
		byte[] buf = stream.toByteArray();
		int pos = 0;
		while (pos < buf.length) {
			// Bytes before a head byte are skipped, which lets the parser resync after noise.
			if ((buf[pos] & 0xFF) != head) {
				pos++;
				continue;
			}
			// Incomplete header or frame: stop here and keep the rest for the next notification.
			if (buf.length - pos < headerSize)
				break;
			// Total length is the header plus the data plus the sum byte; for a CAN frame with 2
			// data bytes that is 7 + 2 + 1 = 10.
			int total = headerSize + (buf[pos + headerSize - 1] & 0xFF) + 1;
			if (buf.length - pos < total)
				break;
			// On a bad sum only the head byte is dropped and the search goes on from the next
			// byte, so a real frame that starts inside the bad one can still be found.
			if (sum(buf, pos + 1, pos + total - 1) != buf[pos + total - 1]) {
				Util.print(TAG, "bad checksum");
				pos++;
				continue;
			}
			byte[] frame = new byte[total];
			System.arraycopy(buf, pos, frame, 0, total);
			frames.add(frame);
			pos += total;
		}
		// Only the unparsed tail is kept; it starts with a head byte, or it is empty when every
		// byte was used or skipped.
		stream.reset();
		stream.write(buf, pos, buf.length - pos);
		return frames;
	}

	// ---------------------------------------------------------------- decoding

	private void parseUart() {
		for (byte[] frame : takeFrames(mUartStream, UART_HEAD, 3)) {
			int cmd = frame[1] & 0xFF;
			byte[] data = new byte[frame[2] & 0xFF];
			System.arraycopy(frame, 3, data, 0, data.length);
			// Version frames are keyed as (group << 16) | (0x6000 + field), the same form as CAN
			// node objects; for example, group 2 field 3 gives 0x26003. Frames shorter than 2
			// bytes are dropped.
			if (cmd == UART_VERSION) {
				if (data.length < 2)
					continue;
				int field = data[1] & 0xFF;
				int id = ((data[0] & 0xFF) << 16) | (OBJ_NODE_INFO + field);
				String text = ascii(data, 2);
				putUartInfo(id, versionName(field), text);
				received(id, text);
				continue;
			}
			// A frame with no data carries no value and is skipped.
			if (data.length == 0)
				continue;
			// For example, data 01 2C gives 300, and for item 68 itemText gives "30.0".
			long value = unsigned(data, 0, data.length);
			if (cmd == CMD_GEAR)
				local_pas_level = (int) value;
			else if (cmd == CMD_MAX_GEAR)
				pas_max_level = (int) value;
			String text = itemText(cmd, value);
			putUartInfo(cmd, itemName(cmd), text);
			received(cmd, text);
		}
	}

	private void parseCan() {
		for (byte[] frame : takeFrames(mCanStream, CAN_HEAD, 7)) {
			int op = frame[1] & 0xFF;
			int node = frame[2] & 0xFF;
			int index = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
			int sub = frame[5] & 0xFF;
			byte[] data = new byte[frame[6] & 0xFF];
			System.arraycopy(frame, 7, data, 0, data.length);
			// Frames with any other op, such as echoed read and write requests, are ignored.
			if (op == CAN_ERROR)
				canError(node, index, data.length > 0 ? data[0] & 0xFF : 0);
			else if (op == CAN_VALUE)
				canValue(node, index, sub, data);
		}
	}

	private void canError(int node, int index, int status) {
		Util.print(TAG, String.format(Locale.US, "node %d object %04X error %d", node, index, status));
		// A parameter page error is reported under the page's object with a non-zero code, the
		// drive's status, or 1 if that status is 0, while a good read reports "0". An error on the
		// first field of the node being walked skips to the next node.
		if (node == 0 && (index == (OBJ_PARAM | PAGE_PARAM1) || index == (OBJ_PARAM | (PAGE_PARAM1 + 1))))
			received(index, String.valueOf(status == 0 ? 1 : status));
		else if (node != 0 && node == mVersionNode && index == OBJ_NODE_INFO)
			get_next_device_ver();
	}

	private void canValue(int node, int index, int sub, byte[] data) {
		// Packs node, object and sub into one key for can_info; for example, node 0, object
		// 0x2044, sub 0 gives 0x204400.
		int objectId = (node << 24) | (index << 8) | sub;
		if (node != 0) {
			// Only the version objects 0x6000 to 0x6003 are decoded for nodes 1 and up; anything
			// else they send is ignored.
			if (index < OBJ_NODE_INFO || index > OBJ_NODE_INFO + 3)
				return;
			int field = index - OBJ_NODE_INFO;
			String text = ascii(data, 0);
			// The software version is stored before putCanInfo, so that entry already carries its
			// own device_ver.
			if (field == 1)
				mNodeVersions.put(node, text);
			int cmd = (node << 16) | index;
			putCanInfo(objectId, cmd, versionName(field), text, node);
			received(cmd, text);
			// The serial number of the node being walked ends that node's reading and asks for the
			// next node's versions.
			if (field == 3 && node == mVersionNode)
				get_next_device_ver();
			return;
		}
		if (index == (OBJ_PARAM | PAGE_PARAM1) || index == (OBJ_PARAM | (PAGE_PARAM1 + 1))) {
			if (index == (OBJ_PARAM | PAGE_PARAM1)) {
				// A page 17 shorter than 18 bytes is reported as "1", with nothing stored, so
				// set_param still refuses to write.
				if (data.length < PARAM_GEARS * 2) {
					received(index, "1");
					return;
				}
				byte[] current = new byte[PARAM_GEARS];
				byte[] speed = new byte[PARAM_GEARS];
				System.arraycopy(data, 0, current, 0, PARAM_GEARS);
				System.arraycopy(data, PARAM_GEARS, speed, 0, PARAM_GEARS);
				canParam1.current_limit = current;
				canParam1.speed_limit = speed;
			}
			// Both pages are cached as hex text; only page 17 is split into canParam1.
			putCanInfo(objectId, index, "parameter page " + (index & 0xFF), hex(data), 0);
			received(index, "0");
			return;
		}
		if (data.length == 0)
			return;
		long value = unsigned(data, 0, data.length);
		// For example, 0x13 gives code 3 with sport on; with max gear 3 (table {0, 3, 5, 9}), gear
		// 1 is reported, then CMD_SPORT with "1".
		if (index == OBJ_ASSIST) {
			int code = (int) value & 0x0F;
			mSport = (value & PAS_SPORT) != 0;
			local_pas_num = code;
			String gear;
			// The walk code leaves local_pas_level as it was and reports the text WALK.
			if (code == PAS_WALK) {
				gear = "WALK";
			} else {
				// The code itself is used as the gear unless PAS_NUM_CUR holds it, in which case
				// its index is used.
				local_pas_level = code;
				if (PAS_NUM_CUR != null) {
					for (int i = 0; i < PAS_NUM_CUR.length; i++) {
						if (PAS_NUM_CUR[i] == code)
							local_pas_level = i;
					}
				}
				gear = String.valueOf(local_pas_level);
			}
			putCanInfo(objectId, CMD_GEAR, itemName(CMD_GEAR), gear, 0);
			received(CMD_GEAR, gear);
			received(mSport ? CMD_SPORT : CMD_ECO, String.valueOf(mSport ? 1 : 0));
			return;
		}
		int cmd;
		if (index == OBJ_MAX_GEAR) {
			cmd = CMD_MAX_GEAR;
			pas_max_level = (int) value;
			// The gear table is rebuilt on every max gear read, so later assist values map through
			// the new table.
			PAS_NUM_CUR = pasTable((int) value);
		} else if (index == OBJ_SHUTDOWN) {
			cmd = CMD_SHUTDOWN;
		} else if ((index & 0xFF00) == OBJ_ITEM) {
			cmd = index & 0xFF;
		} else {
			cmd = index;
		}
		String text = itemText(cmd, value);
		putCanInfo(objectId, cmd, itemName(cmd), text, 0);
		received(cmd, text);
	}

	/** The level codes of gears 0 to max for the gear counts the drive offers. */
	private static int[] pasTable(int max) {
		switch (max) {
			case 3:
				return new int[]{0, 3, 5, 9};
			case 4:
				return new int[]{0, 1, 3, 6, 9};
			case 5:
				return new int[]{0, 2, 4, 6, 8, 9};
			default:
				// Other counts give the identity table 0 to max, with max limited to 0 to 9; for
				// example, 7 gives {0..7}, 12 gives {0..9} and a negative value gives {0}.
				int n = Math.max(0, Math.min(max, PARAM_GEARS));
				int[] table = new int[n + 1];
				for (int i = 0; i <= n; i++)
					table[i] = i;
				return table;
		}
	}

	private static String itemText(int cmd, long value) {
		switch (cmd) {
			case 68:
			case 70:
			case 72:
			case 73:
				// Tenths become one decimal, so 300 gives "30.0"; hundredths become two, so 1234
				// gives "12.34".
				return String.format(Locale.US, "%.1f", value / 10.0);
			case 71:
			case 113:
				return String.format(Locale.US, "%.2f", value / 100.0);
			case CMD_SHUTDOWN:
				return value == 255 ? "Never shutdown" : String.valueOf(value);
			default:
				return String.valueOf(value);
		}
	}

	private static String itemName(int cmd) {
		switch (cmd) {
			case CMD_LIGHT:
				return "light";
			case 68:
				return "speed";
			case 70:
				return "total mileage";
			case 71:
				return "trip distance";
			case 72:
				return "max speed";
			case 73:
				return "average speed";
			case CMD_GEAR:
				return "gear";
			case 99:
				return "battery";
			case 112:
				return "calories";
			case 113:
				return "remaining range";
			case CMD_MAX_GEAR:
				return "max gear";
			case CMD_SHUTDOWN:
				return "auto shutdown";
			default:
				// Items without a name are shown as hex, for example 0x6011.
				return String.format(Locale.US, "0x%X", cmd);
		}
	}

	private static String versionName(int field) {
		switch (field) {
			case 0:
				return "hardware version";
			case 1:
				return "software version";
			case 2:
				return "model";
			default:
				return "serial number";
		}
	}

	private void putCanInfo(int id, int cmd, String name, String value, int node) {
		CanInfo info = null;
		// Linear search by id with no break, so the last match wins; when none matches, a new
		// entry is added, so each id has at most one entry.
		for (CanInfo i : can_info) {
			if (i.cmd_id == id)
				info = i;
		}
		if (info == null) {
			info = new CanInfo();
			info.cmd_id = id;
			can_info.add(info);
		}
		info.cmd_id_temp = cmd;
		info.str_info = name;
		info.str_value = value;
		// device_ver is set only for nodes 1 and up, and stays null until that node's software
		// version has been read.
		info.device_ver = node == 0 ? null : mNodeVersions.get(node);
	}

	private void putUartInfo(int id, String name, String value) {
		UartInfo info = null;
		for (UartInfo i : uart_info) {
			if (i.cmd_id == id)
				info = i;
		}
		if (info == null) {
			info = new UartInfo();
			info.cmd_id = id;
			uart_info.add(info);
		}
		info.str_info = name;
		info.str_value = value;
	}

	private void received(int cmd, String value) {
		if (mCallback != null)
			mCallback.onDataReceived(cmd, value);
	}

	private static long unsigned(byte[] buf, int from, int len) {
		long v = 0;
		// Big-endian from the first four bytes at most, so longer data is cut and the result
		// always fits an unsigned 32-bit value; an empty range gives 0.
		for (int i = from; i < from + Math.min(len, 4); i++)
			v = (v << 8) | (buf[i] & 0xFF);
		return v;
	}

	private static String ascii(byte[] buf, int from) {
		// trim drops leading and trailing characters up to U+0020, which includes NUL padding.
		return new String(buf, from, buf.length - from, StandardCharsets.US_ASCII).trim();
	}

	private static String hex(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (byte b : buf)
			sb.append(String.format(Locale.US, "%02X", b & 0xFF));
		return sb.toString();
	}
}
