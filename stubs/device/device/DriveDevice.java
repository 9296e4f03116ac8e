// Stands in for the CAN/UART drive hardware: an e-bike drive system (CAN or UART) behind its Bluetooth LE module.
package device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * An e-bike drive system and its Bluetooth module, for Robolectric tests. With the phone's
 * Bluetooth on ({@code shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)}):
 * {@code DriveDevice bike = DriveDevice.install("AA:BB:CC:DD:EE:01", DriveDevice.Kind.CAN, "name");}
 * then scans find it and connectGatt reaches it (see Peripheral). It answers from its state and
 * from what was written, in the frames the app's drive service writes:
 *
 * UART kind, service d3a71000-…: write d3a71001-…, notify d3a71002-…; frames 3A cmd len data sum,
 * sum = (cmd + len + data) & 0xFF. A frame without data reads item cmd and is answered with the
 * item's value in a frame of the same cmd; 137 sets the gear (0 to the maximum gear, 13 walk) and
 * 163 the light (0/1), each answered with the item it set (74, 64; a refused value leaves the item
 * as it was); 0xD5 is answered with one frame D5 node field ascii per field (0 hardware, 1 software,
 * 2 model, 3 serial number) of each node present. Other cmds are not answered.
 *
 * CAN kind, service d3a72000-…: write d3a72001-…, notify d3a72002-…, firmware d3a72003-… and
 * control d3a72004-… (write and notify); frames 5A op node index(u16) sub len data sum,
 * sum = (op … last data byte) & 0xFF. A read (op 01) or a write (op 02) is answered with 81 and
 * the object's value, or with 8F and a status: 1 no such object, 2 no such node, 3 read only,
 * 4 value refused. Node 0 objects: 0x2000 + item (items below; 0x2040 the light is writable, 0/1),
 * 0x2089 the assist byte (level code 0 to 9 or 0x0F walk in the low nibble, 0x10 sport mode),
 * 0x6300 the maximum gear (1 to 9), 0x6303 the auto-off minutes (255 never), 0x6011 parameter
 * page 17 (9 current limits then 9 speed limits, percent, 0 to 100). Nodes 1 to 4 (1 sensor,
 * 2 controller, 3 meter, 4 battery): 0x6000 to 0x6003 hardware, software, model, serial number in
 * ascii, read only.
 *
 * Items (unsigned big-endian, units as the app reads them): 64 light, 68 speed, 70 total mileage,
 * 72 maximum and 73 average speed in tenths, 71 trip and 113 remaining range in hundredths, 99
 * battery percent, 112 calories; UART also 74 gear, 114 maximum gear, 0xAD auto-off.
 *
 * Firmware update (CAN), answered on the control characteristic, numbers big-endian, status 0 OK:
 * START 01 size(u32) crc32(u32) → 81 status; DATA 02 offset(u32) len(u16) data → 82 status
 * next_offset(u32); END 03 crc32(u32) → 83 status; ABORT 04 drops the transfer. Statuses: 2 node 1
 * absent, 4 size or range refused, 5 no update started, 6 offset past the bytes received, 7 size
 * short, 8 CRC32 differs from START or END, 9 the image names no version. The image goes to node 1
 * and opens with its version: 1 to 16 printable ascii bytes ended by a 0 byte. After a good END the
 * device keeps the image, takes that version as node 1's software version (also its Firmware
 * Revision String) and reports it with a CAN 81 frame of node 1, object 0x6001.
 *
 * The name (Device Name 0x2A00) and node 1's software version (Firmware Revision String 0x2A26)
 * can be read on both kinds.
 */
public final class DriveDevice extends Peripheral {

	public enum Kind { CAN, UART }

	static final UUID UART_SERVICE = UUID.fromString("d3a71000-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	static final UUID UART_WRITE = UUID.fromString("d3a71001-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	static final UUID UART_NOTIFY = UUID.fromString("d3a71002-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	static final UUID CAN_SERVICE = UUID.fromString("d3a72000-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	static final UUID CAN_TX = UUID.fromString("d3a72001-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	static final UUID CAN_RX = UUID.fromString("d3a72002-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	static final UUID CAN_FW = UUID.fromString("d3a72003-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	static final UUID CAN_CONTROL = UUID.fromString("d3a72004-5c1e-4e0b-9f4a-6b2c8e1d7a30");
	static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
	static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
	static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

	private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
	private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
			| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
	private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

	private static final int UART_HEAD = 0x3A;
	private static final int CAN_HEAD = 0x5A;
	private static final int CAN_READ = 0x01;
	private static final int CAN_WRITE = 0x02;
	private static final int CAN_VALUE = 0x81;
	private static final int CAN_ERROR = 0x8F;

	private static final int OBJ_ITEM = 0x2000;
	private static final int OBJ_ASSIST = 0x2089;
	private static final int OBJ_MAX_GEAR = 0x6300;
	private static final int OBJ_AUTO_OFF = 0x6303;
	private static final int OBJ_PAGE_17 = 0x6011;
	private static final int OBJ_NODE_INFO = 0x6000;

	private static final int ITEM_LIGHT = 64;
	private static final int ITEM_GEAR = 74;
	private static final int ITEM_MAX_GEAR = 114;
	private static final int ITEM_AUTO_OFF = 0xAD;
	private static final int UART_SET_GEAR = 137;
	private static final int UART_SET_LIGHT = 163;
	private static final int UART_VERSIONS = 0xD5;
	private static final int UART_WALK = 13;
	private static final int CAN_WALK = 0x0F;
	private static final int SPORT = 0x10;
	private static final int GEARS = 9;
	private static final int OTA_NODE = 1;

	private static final int ST_NO_OBJECT = 1;
	private static final int ST_NO_NODE = 2;
	private static final int ST_READ_ONLY = 3;
	private static final int ST_REFUSED = 4;
	private static final int ST_NOT_STARTED = 5;
	private static final int ST_OFFSET = 6;
	private static final int ST_SIZE = 7;
	private static final int ST_CRC = 8;
	private static final int ST_NO_VERSION = 9;

	private static final int OTA_START = 0x01;
	private static final int OTA_DATA = 0x02;
	private static final int OTA_END = 0x03;
	private static final int OTA_ABORT = 0x04;
	private static final int MAX_IMAGE = 4 << 20;

	public final Kind kind;

	/** CAN: the assist level code; UART: the gear. */
	private int level;
	private boolean sport;
	private int maxGear = 5;
	private int autoOff = 10;
	private final TreeMap<Integer, Long> items = new TreeMap<>();
	private final byte[] currentLimits = new byte[GEARS];
	private final byte[] speedLimits = new byte[GEARS];
	/** Per node 1 to 4: hardware, software, model, serial number; null when absent. */
	private final String[][] nodes = new String[5][];
	private byte[] firmwareImage;

	private byte[] otaImage;
	private int otaReceived;
	private long otaCrc;

	private final ByteArrayOutputStream uartIn = new ByteArrayOutputStream();
	private final ByteArrayOutputStream canIn = new ByteArrayOutputStream();
	private final ByteArrayOutputStream fwIn = new ByteArrayOutputStream();
	private final ByteArrayOutputStream controlIn = new ByteArrayOutputStream();

	private final BluetoothGattCharacteristic revision;

	/** Makes the drive, with a new Bluetooth module at mac advertising name, and powers it up. */
	public static DriveDevice install(String mac, Kind kind, String name) {
		return new DriveDevice(mac, kind, name);
	}

	private DriveDevice(String mac, Kind kind, String name) {
		super(mac, name);
		this.kind = kind;
		for (int item : new int[]{ITEM_LIGHT, 68, 70, 71, 72, 73, 112, 113})
			items.put(item, 0L);
		items.put(99, 100L);
		Arrays.fill(currentLimits, (byte) 100);
		Arrays.fill(speedLimits, (byte) 100);
		String serial = mac.replace(":", "");
		String[] models = {null, "sensor", "controller", "meter", "battery"};
		for (int node = 1; node <= 4; node++)
			nodes[node] = new String[]{"H1.0", "V1.0.0", models[node], serial + "-" + node};

		BluetoothGattService drive;
		if (kind == Kind.CAN) {
			drive = new BluetoothGattService(CAN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			drive.addCharacteristic(make(CAN_TX, WRITE));
			drive.addCharacteristic(make(CAN_RX, NOTIFY));
			drive.addCharacteristic(make(CAN_FW, WRITE));
			drive.addCharacteristic(make(CAN_CONTROL, WRITE | NOTIFY));
		} else {
			drive = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			drive.addCharacteristic(make(UART_WRITE, WRITE));
			drive.addCharacteristic(make(UART_NOTIFY, NOTIFY));
		}
		BluetoothGattService access = new BluetoothGattService(GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic deviceName = make(DEVICE_NAME, READ);
		deviceName.setValue(name.getBytes(StandardCharsets.UTF_8));
		access.addCharacteristic(deviceName);
		BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		revision = make(FIRMWARE_REVISION, READ);
		information.addCharacteristic(revision);
		updateRevision();
		start(drive, access, information);
	}

	// ---------------------------------------------------------------- state, for tests

	/** CAN: the assist level code (0 to 9, 15 walk); UART: the gear (0 to the maximum gear, 13 walk). */
	public int level() {
		return level;
	}

	public boolean sportMode() {
		return sport;
	}

	public int maxGear() {
		return maxGear;
	}

	/** Minutes, 255 never. */
	public int autoOff() {
		return autoOff;
	}

	public boolean light() {
		return items.get(ITEM_LIGHT) != 0;
	}

	/** A ride item (68 speed … 113 remaining range, 99 battery) in the units of the frames. */
	public long item(int item) {
		return items.get(item);
	}

	public void setItem(int item, long value) {
		if (!items.containsKey(item))
			throw new IllegalArgumentException("no item " + item);
		items.put(item, value);
	}

	/** Parameter page 17: current limit per gear slot, percent. */
	public byte[] currentLimits() {
		return currentLimits.clone();
	}

	/** Sets parameter page 17's current limits, percent, from the first gear slot on. */
	public void setCurrentLimits(byte... percents) {
		System.arraycopy(percents, 0, currentLimits, 0, Math.min(percents.length, GEARS));
	}

	/** Parameter page 17: speed limit per gear slot, percent. */
	public byte[] speedLimits() {
		return speedLimits.clone();
	}

	/** Hardware, software, model and serial number of node 1 to 4, or null when it is absent. */
	public String[] node(int node) {
		return nodes[node] == null ? null : nodes[node].clone();
	}

	public void setNode(int node, String hardware, String software, String model, String serial) {
		nodes[node] = new String[]{hardware, software, model, serial};
		updateRevision();
	}

	public void removeNode(int node) {
		nodes[node] = null;
		updateRevision();
	}

	/** Node 1's software version, also the Firmware Revision String. */
	public String firmwareVersion() {
		return nodes[OTA_NODE] == null ? null : nodes[OTA_NODE][1];
	}

	/** The image of the last update that passed its checks, or null. */
	public byte[] firmwareImage() {
		return firmwareImage == null ? null : firmwareImage.clone();
	}

	// ---------------------------------------------------------------- link

	@Override
	void onWrite(UUID characteristic, byte[] value) {
		if (characteristic.equals(UART_WRITE)) {
			uartIn.write(value, 0, value.length);
			for (byte[] frame : frames(uartIn, UART_HEAD, 3))
				uartFrame(frame[1] & 0xFF, Arrays.copyOfRange(frame, 3, frame.length - 1));
		} else if (characteristic.equals(CAN_TX)) {
			canIn.write(value, 0, value.length);
			for (byte[] frame : frames(canIn, CAN_HEAD, 7))
				canFrame(frame);
		} else if (characteristic.equals(CAN_FW) || characteristic.equals(CAN_CONTROL)) {
			ByteArrayOutputStream in = characteristic.equals(CAN_FW) ? fwIn : controlIn;
			in.write(value, 0, value.length);
			for (byte[] frame : otaFrames(in))
				otaFrame(frame);
		}
	}

	@Override
	void onLinkDown() {
		uartIn.reset();
		canIn.reset();
		fwIn.reset();
		controlIn.reset();
		otaImage = null;
	}

	// ---------------------------------------------------------------- UART

	private void uartFrame(int cmd, byte[] data) {
		if (cmd == UART_VERSIONS) {
			for (int node = 1; node <= 4; node++) {
				for (int field = 0; nodes[node] != null && field < 4; field++) {
					byte[] text = nodes[node][field].getBytes(StandardCharsets.US_ASCII);
					byte[] value = new byte[2 + text.length];
					value[0] = (byte) node;
					value[1] = (byte) field;
					System.arraycopy(text, 0, value, 2, text.length);
					notify(UART_NOTIFY, frame(UART_HEAD, new byte[]{(byte) cmd}, value));
				}
			}
			return;
		}
		int item = cmd;
		if (data.length > 0) {
			long value = unsigned(data);
			if (cmd == UART_SET_GEAR) {
				item = ITEM_GEAR;
				if (value <= maxGear || value == UART_WALK)
					level = (int) value;
			} else if (cmd == UART_SET_LIGHT) {
				item = ITEM_LIGHT;
				if (value <= 1)
					items.put(ITEM_LIGHT, value);
			} else {
				return;
			}
		}
		byte[] value = uartValue(item);
		if (value != null)
			notify(UART_NOTIFY, frame(UART_HEAD, new byte[]{(byte) item}, value));
	}

	private byte[] uartValue(int item) {
		switch (item) {
			case ITEM_GEAR:
				return new byte[]{(byte) level};
			case ITEM_MAX_GEAR:
				return new byte[]{(byte) maxGear};
			case ITEM_AUTO_OFF:
				return new byte[]{(byte) autoOff};
			default:
				return items.containsKey(item) ? itemValue(item) : null;
		}
	}

	// ---------------------------------------------------------------- CAN

	private void canFrame(byte[] frame) {
		int op = frame[1] & 0xFF;
		int node = frame[2] & 0xFF;
		int index = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
		byte[] data = Arrays.copyOfRange(frame, 7, frame.length - 1);
		if (op != CAN_READ && op != CAN_WRITE)
			return;
		int status;
		if (node != 0 && (node > 4 || nodes[node] == null))
			status = ST_NO_NODE;
		else if (canValue(node, index) == null)
			status = ST_NO_OBJECT;
		else
			status = op == CAN_WRITE ? canWrite(node, index, data) : 0;
		if (status == 0)
			canAnswer(CAN_VALUE, node, index, frame[5], canValue(node, index));
		else
			canAnswer(CAN_ERROR, node, index, frame[5], new byte[]{(byte) status});
	}

	private void canAnswer(int op, int node, int index, byte sub, byte[] data) {
		notify(CAN_RX, frame(CAN_HEAD, new byte[]{(byte) op, (byte) node, (byte) (index >> 8), (byte) index, sub}, data));
	}

	private byte[] canValue(int node, int index) {
		if (node != 0) {
			int field = index - OBJ_NODE_INFO;
			return field < 0 || field > 3 ? null : nodes[node][field].getBytes(StandardCharsets.US_ASCII);
		}
		switch (index) {
			case OBJ_ASSIST:
				return new byte[]{(byte) (level | (sport ? SPORT : 0))};
			case OBJ_MAX_GEAR:
				return new byte[]{(byte) maxGear};
			case OBJ_AUTO_OFF:
				return new byte[]{(byte) autoOff};
			case OBJ_PAGE_17: {
				byte[] page = Arrays.copyOf(currentLimits, GEARS * 2);
				System.arraycopy(speedLimits, 0, page, GEARS, GEARS);
				return page;
			}
			default:
				int item = index - OBJ_ITEM;
				return items.containsKey(item) ? itemValue(item) : null;
		}
	}

	/** Writes an object that exists; returns the status. */
	private int canWrite(int node, int index, byte[] data) {
		if (node != 0)
			return ST_READ_ONLY;
		int value = data.length == 1 ? data[0] & 0xFF : -1;
		switch (index) {
			case OBJ_ASSIST: {
				int code = value & 0x0F;
				if (value < 0 || (value & ~(SPORT | 0x0F)) != 0 || (code > GEARS && code != CAN_WALK))
					return ST_REFUSED;
				level = code;
				sport = (value & SPORT) != 0;
				return 0;
			}
			case OBJ_MAX_GEAR:
				if (value < 1 || value > GEARS)
					return ST_REFUSED;
				maxGear = value;
				return 0;
			case OBJ_AUTO_OFF:
				if (value < 0)
					return ST_REFUSED;
				autoOff = value;
				return 0;
			case OBJ_PAGE_17:
				if (data.length != GEARS * 2)
					return ST_REFUSED;
				for (byte b : data) {
					if ((b & 0xFF) > 100)
						return ST_REFUSED;
				}
				System.arraycopy(data, 0, currentLimits, 0, GEARS);
				System.arraycopy(data, GEARS, speedLimits, 0, GEARS);
				return 0;
			case OBJ_ITEM + ITEM_LIGHT:
				if (value < 0 || value > 1)
					return ST_REFUSED;
				items.put(ITEM_LIGHT, (long) value);
				return 0;
			default:
				return ST_READ_ONLY;
		}
	}

	// ---------------------------------------------------------------- firmware update

	private void otaFrame(byte[] frame) {
		switch (frame[0]) {
			case OTA_START: {
				long size = u32(frame, 1);
				otaImage = null;
				int status = nodes[OTA_NODE] == null ? ST_NO_NODE : size == 0 || size > MAX_IMAGE ? ST_REFUSED : 0;
				if (status == 0) {
					otaImage = new byte[(int) size];
					otaReceived = 0;
					otaCrc = u32(frame, 5);
				}
				notify(CAN_CONTROL, new byte[]{(byte) (0x80 | OTA_START), (byte) status});
				break;
			}
			case OTA_DATA: {
				long offset = u32(frame, 1);
				int len = frame.length - 7;
				int status = otaImage == null ? ST_NOT_STARTED : offset > otaReceived ? ST_OFFSET
						: offset + len > otaImage.length ? ST_REFUSED : 0;
				if (status == 0) {
					System.arraycopy(frame, 7, otaImage, (int) offset, len);
					otaReceived = (int) offset + len;
				}
				byte[] answer = new byte[6];
				answer[0] = (byte) (0x80 | OTA_DATA);
				answer[1] = (byte) status;
				putU32(answer, 2, otaImage == null ? 0 : otaReceived);
				notify(CAN_CONTROL, answer);
				break;
			}
			case OTA_END: {
				byte[] image = otaImage;
				otaImage = null;
				String version = null;
				int status;
				if (image == null) {
					status = ST_NOT_STARTED;
				} else if (otaReceived != image.length) {
					status = ST_SIZE;
				} else {
					CRC32 crc = new CRC32();
					crc.update(image);
					version = imageVersion(image);
					status = crc.getValue() != otaCrc || crc.getValue() != u32(frame, 1) ? ST_CRC
							: version == null ? ST_NO_VERSION : 0;
				}
				if (status == 0) {
					firmwareImage = image;
					nodes[OTA_NODE][1] = version;
					updateRevision();
				}
				notify(CAN_CONTROL, new byte[]{(byte) (0x80 | OTA_END), (byte) status});
				if (status == 0)
					canAnswer(CAN_VALUE, OTA_NODE, OBJ_NODE_INFO + 1, (byte) 0, version.getBytes(StandardCharsets.US_ASCII));
				break;
			}
			case OTA_ABORT:
				otaImage = null;
				break;
		}
	}

	/** The leading 1 to 16 printable ascii bytes ended by 0, or null. */
	private static String imageVersion(byte[] image) {
		for (int i = 0; i < image.length && i <= 16; i++) {
			if (image[i] == 0)
				return i == 0 ? null : new String(image, 0, i, StandardCharsets.US_ASCII);
			if (image[i] < 0x20 || image[i] > 0x7E)
				return null;
		}
		return null;
	}

	private void updateRevision() {
		String version = firmwareVersion();
		revision.setValue(version == null ? null : version.getBytes(StandardCharsets.US_ASCII));
	}

	// ---------------------------------------------------------------- frames

	/** Whole frames head … len data sum off the front of in; bytes that start none are dropped. */
	private static List<byte[]> frames(ByteArrayOutputStream in, int head, int headerSize) {
		List<byte[]> frames = new ArrayList<>();
		byte[] buf = in.toByteArray();
		int pos = 0;
		while (pos < buf.length) {
			if ((buf[pos] & 0xFF) != head) {
				pos++;
				continue;
			}
			if (buf.length - pos < headerSize)
				break;
			int total = headerSize + (buf[pos + headerSize - 1] & 0xFF) + 1;
			if (buf.length - pos < total)
				break;
			if (sum(buf, pos + 1, pos + total - 1) != buf[pos + total - 1]) {
				pos++;
				continue;
			}
			frames.add(Arrays.copyOfRange(buf, pos, pos + total));
			pos += total;
		}
		in.reset();
		in.write(buf, pos, buf.length - pos);
		return frames;
	}

	/** Whole firmware update frames off the front of in, each as long as its op says. */
	private static List<byte[]> otaFrames(ByteArrayOutputStream in) {
		List<byte[]> frames = new ArrayList<>();
		byte[] buf = in.toByteArray();
		int pos = 0;
		while (pos < buf.length) {
			int total;
			switch (buf[pos]) {
				case OTA_START:
					total = 9;
					break;
				case OTA_DATA:
					total = buf.length - pos < 7 ? Integer.MAX_VALUE : 7 + (((buf[pos + 5] & 0xFF) << 8) | (buf[pos + 6] & 0xFF));
					break;
				case OTA_END:
					total = 5;
					break;
				case OTA_ABORT:
					total = 1;
					break;
				default:
					pos++;
					continue;
			}
			if (buf.length - pos < total)
				break;
			frames.add(Arrays.copyOfRange(buf, pos, pos + total));
			pos += total;
		}
		in.reset();
		in.write(buf, pos, buf.length - pos);
		return frames;
	}

	/** head, header bytes, len, data, sum of all but head. */
	private static byte[] frame(int head, byte[] header, byte[] data) {
		byte[] frame = new byte[header.length + data.length + 3];
		frame[0] = (byte) head;
		System.arraycopy(header, 0, frame, 1, header.length);
		frame[header.length + 1] = (byte) data.length;
		System.arraycopy(data, 0, frame, header.length + 2, data.length);
		frame[frame.length - 1] = sum(frame, 1, frame.length - 1);
		return frame;
	}

	private byte[] itemValue(int item) {
		int width;
		switch (item) {
			case 70:
			case 71:
			case 112:
			case 113:
				width = 4;
				break;
			case 68:
			case 72:
			case 73:
				width = 2;
				break;
			default:
				width = 1;
		}
		byte[] value = new byte[width];
		long v = items.get(item);
		for (int i = width - 1; i >= 0; i--, v >>= 8)
			value[i] = (byte) v;
		return value;
	}

	private static byte sum(byte[] buf, int from, int to) {
		int s = 0;
		for (int i = from; i < to; i++)
			s += buf[i] & 0xFF;
		return (byte) s;
	}

	private static long unsigned(byte[] data) {
		long v = 0;
		for (byte b : data)
			v = (v << 8) | (b & 0xFF);
		return v;
	}

	private static long u32(byte[] buf, int pos) {
		return ((buf[pos] & 0xFFL) << 24) | ((buf[pos + 1] & 0xFFL) << 16) | ((buf[pos + 2] & 0xFFL) << 8)
				| (buf[pos + 3] & 0xFFL);
	}

	private static void putU32(byte[] buf, int pos, long value) {
		buf[pos] = (byte) (value >> 24);
		buf[pos + 1] = (byte) (value >> 16);
		buf[pos + 2] = (byte) (value >> 8);
		buf[pos + 3] = (byte) value;
	}

	private static BluetoothGattCharacteristic make(UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & NOTIFY) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(CCCD,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		return c;
	}
}
