// Stands in for the cable lock: a Bluetooth cable lock with a key, a lock, a speaker and a battery, speaking AB DE frames.
package device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A cable lock for Robolectric tests. With the phone's Bluetooth on
 * ({@code shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)}):
 * {@code CableLock lock = CableLock.install("AA:BB:CC:DD:EE:03", "name", "1234");} (or without a
 * key: a new lock takes the first key it is given) then scans find it and connectGatt reaches it
 * on the BLE serial service (see SerialPeripheral). It starts locked.
 *
 * Frames both ways: AB DE len body, body = cmd then data, len its size. The lock reports its state
 * as AB DE 04 01 state voltage (U16 mV, most significant byte first); state bits: 3 a key is set,
 * 2 the last key given was wrong, 1 unlocked, 0 locked (bits 1 and 0 clear while no right key has
 * been given on this link). While the link is up and no right key has been given, it reports every
 * REPORT_INTERVAL ms of the main looper's clock; after that, on each change and in answer to each
 * heartbeat. Nothing else is answered.
 *
 * Commands: 01 key: a lock without a key takes it, one with a key compares it; either way a right
 * key opens the link's commands, a wrong one sets bit 2. Then: 02 key deletes the key when it is
 * the one set; 05 80 unlocks, 05 other sets the unlock mode; 06 30 shuts the lock down (it then
 * answers and reports nothing more), 06 other plays that voice; 07 heartbeat.
 */
public final class CableLock extends SerialPeripheral {

	static final int REPORT_INTERVAL = 500;

	private static final int KEY = 0x01;
	private static final int DELETE_KEY = 0x02;
	private static final int UNLOCK = 0x05;
	private static final int VOICE = 0x06;
	private static final int HEARTBEAT = 0x07;
	private static final int UNLOCK_NOW = 0x80;
	private static final int SHUT_DOWN = 0x30;
	private static final int STATUS = 0x01;
	private static final int KEY_SET = 0x08;
	private static final int KEY_WRONG = 0x04;
	private static final int UNLOCKED = 0x02;
	private static final int LOCKED = 0x01;

	private byte[] key;
	private boolean keyGiven;
	private boolean keyWrong;
	private boolean unlocked;
	private int voltage = 3900;
	private int unlockMode;
	private int voice = -1;
	private boolean shutDown;

	/** Makes a lock without a key, with a new Bluetooth module at mac advertising name. */
	public static CableLock install(String mac, String name) {
		return new CableLock(mac, name, null);
	}

	/** Makes a lock whose key is the ascii bytes of key. */
	public static CableLock install(String mac, String name, String key) {
		return new CableLock(mac, name, key.getBytes(StandardCharsets.US_ASCII));
	}

	private CableLock(String mac, String name, byte[] key) {
		super(mac, name);
		this.key = key;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connected() && !keyGiven)
					report();
				handler.postDelayed(this, REPORT_INTERVAL);
			}
		});
	}

	// ---------------------------------------------------------------- state, for tests

	public boolean unlocked() {
		return unlocked;
	}

	/** The key set, as ascii, or null. */
	public String key() {
		return key == null ? null : new String(key, StandardCharsets.US_ASCII);
	}

	/** Whether the right key was given on the current link. */
	public boolean keyGiven() {
		return keyGiven;
	}

	public int voltage() {
		return voltage;
	}

	/** The last unlock mode set, 0 before any. */
	public int unlockMode() {
		return unlockMode;
	}

	/** The last voice played, -1 before any. */
	public int voice() {
		return voice;
	}

	public boolean shutDown() {
		return shutDown;
	}

	/** The cable is pushed in: the lock locks and reports. */
	public void close() {
		unlocked = false;
		changed();
	}

	/** The battery's voltage, mV; reported. */
	public void setVoltage(int millivolts) {
		voltage = millivolts;
		changed();
	}

	// ---------------------------------------------------------------- link

	@Override
	int onFrames(byte[] in) {
		int pos = 0;
		while (pos < in.length) {
			if ((in[pos] & 0xFF) != 0xAB || (pos + 1 < in.length && (in[pos + 1] & 0xFF) != 0xDE)) {
				pos++;
				continue;
			}
			if (pos + 3 > in.length)
				break;
			int end = pos + 3 + (in[pos + 2] & 0xFF);
			if (end > in.length)
				break;
			if (end > pos + 3)
				command(in[pos + 3] & 0xFF, Arrays.copyOfRange(in, pos + 4, end));
			pos = end;
		}
		return pos;
	}

	@Override
	void onLinkLost() {
		keyGiven = false;
		keyWrong = false;
	}

	private void command(int cmd, byte[] data) {
		if (shutDown || (cmd != KEY && !keyGiven))
			return;
		int value = data.length == 1 ? data[0] & 0xFF : -1;
		switch (cmd) {
			case KEY:
				if (key == null)
					key = data.clone();
				keyGiven = Arrays.equals(key, data);
				keyWrong = !keyGiven;
				report();
				break;
			case DELETE_KEY:
				if (Arrays.equals(key, data)) {
					key = null;
					report();
				}
				break;
			case UNLOCK:
				if (value == UNLOCK_NOW) {
					unlocked = true;
					report();
				} else if (value >= 0) {
					unlockMode = value;
				}
				break;
			case VOICE:
				if (value == SHUT_DOWN)
					shutDown = true;
				else if (value >= 0)
					voice = value;
				break;
			case HEARTBEAT:
				report();
				break;
			default:
				break;
		}
	}

	private void changed() {
		if (keyGiven && !shutDown)
			report();
	}

	private void report() {
		int state = (key != null ? KEY_SET : 0) | (keyWrong ? KEY_WRONG : 0)
				| (keyGiven ? (unlocked ? UNLOCKED : LOCKED) : 0);
		send(new byte[]{(byte) 0xAB, (byte) 0xDE, 4, STATUS, (byte) state, (byte) (voltage >> 8), (byte) voltage});
	}
}
