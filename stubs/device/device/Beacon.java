// Stands in for a Bluetooth beacon: a device with a device key that hands out a session key, speaking A3 A4 frames.
package device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

/**
 * A beacon for Robolectric tests. With the phone's Bluetooth on
 * ({@code shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)}):
 * {@code Beacon beacon = Beacon.install("AA:BB:CC:DD:EE:07", "name", "device key");} then scans
 * find it and connectGatt reaches it on the BLE serial service (see SerialPeripheral).
 *
 * Frames both ways: A3 A4 len R K C data[len] crc, where R is r + 0x32 for a random r, K the
 * session key, C the command and each data byte are XOR-ed with r, and crc is the CRC-8
 * (polynomial 0x07, initial 0) of all bytes before it. Frames with a wrong crc are dropped.
 *
 * Commands: 01 key, data the device key as text: answered with 01 and data 01 key when the key is
 * the beacon's (key a new session key, 1 to 255, drawn for the link), 00 00 when not. Nothing
 * else is answered.
 */
public final class Beacon extends SerialPeripheral {

	private static final int KEY = 0x01;

	private final String deviceKey;
	private final Random random = new Random();
	private int sessionKey;

	/** Makes the beacon, with a new Bluetooth module at mac advertising name, and powers it up. */
	public static Beacon install(String mac, String name, String deviceKey) {
		return new Beacon(mac, name, deviceKey);
	}

	private Beacon(String mac, String name, String deviceKey) {
		super(mac, name);
		this.deviceKey = deviceKey;
	}

	/** The session key handed out on this link, 0 while none. */
	public int sessionKey() {
		return sessionKey;
	}

	@Override
	int onFrames(byte[] in) {
		int pos = 0;
		while (pos < in.length) {
			if ((in[pos] & 0xFF) != 0xA3 || (pos + 1 < in.length && (in[pos + 1] & 0xFF) != 0xA4)) {
				pos++;
				continue;
			}
			if (pos + 3 > in.length)
				break;
			int end = pos + 7 + (in[pos + 2] & 0xFF);
			if (end > in.length)
				break;
			if (crc8(in, pos, end - 1) == (in[end - 1] & 0xFF)) {
				int r = ((in[pos + 3] & 0xFF) - 0x32) & 0xFF;
				byte[] data = Arrays.copyOfRange(in, pos + 6, end - 1);
				for (int i = 0; i < data.length; i++)
					data[i] ^= r;
				command((in[pos + 5] & 0xFF) ^ r, data);
			}
			pos = end;
		}
		return pos;
	}

	@Override
	void onLinkLost() {
		sessionKey = 0;
	}

	private void command(int cmd, byte[] data) {
		if (cmd != KEY)
			return;
		if (deviceKey.equals(new String(data, StandardCharsets.UTF_8))) {
			sessionKey = 1 + random.nextInt(255);
			answer(KEY, new byte[]{1, (byte) sessionKey});
		} else {
			answer(KEY, new byte[]{0, 0});
		}
	}

	private void answer(int cmd, byte[] data) {
		int r = random.nextInt(256);
		byte[] frame = new byte[data.length + 7];
		frame[0] = (byte) 0xA3;
		frame[1] = (byte) 0xA4;
		frame[2] = (byte) data.length;
		frame[3] = (byte) (r + 0x32);
		frame[4] = (byte) (sessionKey ^ r);
		frame[5] = (byte) (cmd ^ r);
		for (int i = 0; i < data.length; i++)
			frame[6 + i] = (byte) (data[i] ^ r);
		frame[frame.length - 1] = (byte) crc8(frame, 0, frame.length - 1);
		send(frame);
	}

	private static int crc8(byte[] data, int from, int to) {
		int crc = 0;
		for (int i = from; i < to; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
				crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
		}
		return crc;
	}
}
