/*
 * Runs the update as a state machine with one frame in flight at a time. start reads the whole
 * patch file, computes its CRC32 and sends START. Each acknowledged answer passed to onReply for
 * the frame in flight sends the next DATA chunk from the offset the device reports, then END, then
 * reports success. Every send arms a reply timeout on a main-looper handler that resends the same
 * frame. The stage is a static field shared by every instance and read by the transport to pick
 * the characteristic; finish and stop return it to 0.
 */
package com.ralrirex.lib;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Firmware update of a CAN drive node.
 *
 * Stage 1 sends over UUID_CAN_FW (chosen by the Callback from fw_update_stage):
 *   START 01 size(u32) crc32(u32)            answered 81 status
 *   DATA  02 offset(u32) len(u16) data[len]  answered 82 status next_offset(u32)
 * Stage 2 sends over UUID_CAN_CONTROL:
 *   END   03 crc32(u32)                      answered 83 status
 *   ABORT 04                                 not answered
 * Answers arrive as notifications of UUID_CAN_CONTROL. Numbers are big-endian; status 0 is OK.
 * onFinish: 0 done, 1 patch file unreadable, 2 the device refused, 10 a send failed or an answer
 * did not come after the retries.
 */
public class CalvadexCanOtaHelper {

	private static final String TAG = "CalvadexCanOtaHelper";

	public interface Callback {
		int cbSendCommand(byte[] data);

		int cbSendData(byte[] data);

		void onProgress(int realSize, int precent);

		void onFinish(int status);
	}

	/** 0 idle, 1 transfer over UUID_CAN_FW, 2 finishing over UUID_CAN_CONTROL. */
	public static int fw_update_stage = 0;

	static final byte OP_START = 0x01;
	static final byte OP_DATA = 0x02;
	static final byte OP_END = 0x03;
	static final byte OP_ABORT = 0x04;

	private static final int PACK_SIZE = 128;
	/**
	 * Milliseconds to wait for an answer before timeoutRunnable resends.
	 */
	private static final long REPLY_TIMEOUT = 3000;
	private static final int MAX_RETRY = 3;

	private static final int FINISH_OK = 0;
	private static final int FINISH_FILE = 1;
	private static final int FINISH_REFUSED = 2;
	private static final int FINISH_FAIL = 10;

	private final Callback callback;
	private final Handler handler;
	private String patchFilePath;
	private byte[] image;
	/**
	 * CRC32 of the whole image, sent both in START and in END.
	 */
	private long crc;
	/**
	 * Next byte to send; it comes from the device's next_offset answer, not from adding the chunk
	 * length.
	 */
	private int offset;
	/**
	 * The frame awaiting an answer; its opcode is matched against replies, and the timeout resends
	 * it.
	 */
	private byte[] lastFrame;
	private boolean lastIsData;
	/**
	 * Reset only by sendNew, so resends of one frame count up together: the first three timeouts
	 * resend, and the fourth ends with FINISH_FAIL.
	 */
	private int retry;

	/**
	 * A stage of 0 means stop or finish already ran, so a late timeout does nothing.
	 */
	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (fw_update_stage == 0)
				return;
			if (++retry > MAX_RETRY) {
				Util.print(TAG, "no answer");
				finish(FINISH_FAIL);
				return;
			}
			Util.print(TAG, "resend, retry " + retry);
			send(lastFrame, lastIsData);
		}
	};

	public CalvadexCanOtaHelper(Context context, Callback callback) {
		this.callback = callback;
		this.handler = new Handler(context.getMainLooper());
	}

	public void setPatchFilePath(String path) {
		this.patchFilePath = path;
	}

	public void start() {
		// Drops a timeout left from an earlier transfer so it cannot resend into this one.
		handler.removeCallbacks(timeoutRunnable);
		image = readFile(patchFilePath);
		if (image == null || image.length == 0) {
			Util.print(TAG, "patch file unreadable: " + patchFilePath);
			fw_update_stage = 0;
			callback.onFinish(FINISH_FILE);
			return;
		}
		CRC32 crc32 = new CRC32();
		crc32.update(image);
		crc = crc32.getValue();
		offset = 0;
		fw_update_stage = 1;
		// 9 bytes: the opcode, then the size and the CRC as big-endian u32.
		byte[] frame = new byte[9];
		frame[0] = OP_START;
		putU32(frame, 1, image.length);
		putU32(frame, 5, crc);
		sendNew(frame, false);
	}

	public void stop() {
		handler.removeCallbacks(timeoutRunnable);
		if (fw_update_stage != 0) {
			// The stage is set to 2 before ABORT is sent so that the transport sends ABORT through
			// the control path.
			fw_update_stage = 2;
			callback.cbSendCommand(new byte[]{OP_ABORT});
		}
		fw_update_stage = 0;
		image = null;
	}

	/** An answer of the device from UUID_CAN_CONTROL; PlBleService hands these on. */
	void onReply(byte[] data) {
		if (fw_update_stage == 0 || data == null || data.length < 2)
			return;
		// The high bit marks an answer and the low seven bits name the opcode it answers; an
		// answer for another opcode is ignored and leaves the timeout running.
		int op = data[0] & 0x7F;
		int status = data[1] & 0xFF;
		if ((data[0] & 0x80) == 0 || lastFrame == null || op != lastFrame[0])
			return;
		handler.removeCallbacks(timeoutRunnable);
		if (status != 0) {
			Util.print(TAG, "device refused op " + op + " status " + status);
			finish(FINISH_REFUSED);
			return;
		}
		switch (op) {
			case OP_START:
				sendData();
				break;
			case OP_DATA:
				// The timeout was removed above, so an answer too short to carry next_offset only
				// re-arms it and waits.
				if (data.length < 6) {
					handler.postDelayed(timeoutRunnable, REPLY_TIMEOUT);
					return;
				}
				// The clamp to the image length lets an offset past the end still lead to END;
				// offset 640 of 2560 bytes reports 25 percent.
				offset = (int) Math.min(image.length, getU32(data, 2));
				callback.onProgress(offset, (int) (offset * 100L / image.length));
				if (offset >= image.length) {
					// Stage 2 before END, so END goes through the control path.
					fw_update_stage = 2;
					byte[] frame = new byte[5];
					frame[0] = OP_END;
					putU32(frame, 1, crc);
					sendNew(frame, false);
				} else {
					sendData();
				}
				break;
			case OP_END:
				finish(FINISH_OK);
				break;
		}
	}

	private void sendData() {
		// The last chunk may be shorter: a 300-byte image goes as 128, 128 and 44 bytes.
		int len = Math.min(PACK_SIZE, image.length - offset);
		byte[] frame = new byte[7 + len];
		frame[0] = OP_DATA;
		putU32(frame, 1, offset);
		// Chunk length as a big-endian u16.
		frame[5] = (byte) (len >> 8);
		frame[6] = (byte) len;
		System.arraycopy(image, offset, frame, 7, len);
		sendNew(frame, true);
	}

	private void sendNew(byte[] frame, boolean isData) {
		retry = 0;
		lastFrame = frame;
		lastIsData = isData;
		send(frame, isData);
	}

	private void send(byte[] frame, boolean isData) {
		int ret = isData ? callback.cbSendData(frame) : callback.cbSendCommand(frame);
		// A failed send ends the transfer at once with no retry.
		if (ret == Util.PL_BT_ERR) {
			Util.print(TAG, "send failed");
			finish(FINISH_FAIL);
			return;
		}
		handler.postDelayed(timeoutRunnable, REPLY_TIMEOUT);
	}

	private void finish(int status) {
		handler.removeCallbacks(timeoutRunnable);
		fw_update_stage = 0;
		image = null;
		lastFrame = null;
		callback.onFinish(status);
	}

	private static byte[] readFile(String path) {
		if (path == null)
			return null;
		File file = new File(path);
		if (!file.isFile())
			return null;
		// The whole file is read into memory; a stream that ends early makes the read return null.
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0)
					return null;
				read += n;
			}
		} catch (IOException e) {
			Util.print(TAG, "read " + path + ": " + e);
			return null;
		}
		return data;
	}

	private static void putU32(byte[] buf, int pos, long value) {
		buf[pos] = (byte) (value >> 24);
		buf[pos + 1] = (byte) (value >> 16);
		buf[pos + 2] = (byte) (value >> 8);
		buf[pos + 3] = (byte) value;
	}

	/**
	 * Masking with 0xFFL stops sign-extended bytes from spilling into higher bits, so the result
	 * lies in 0 to 2^32-1.
	 */
	private static long getU32(byte[] buf, int pos) {
		return ((buf[pos] & 0xFFL) << 24) | ((buf[pos + 1] & 0xFFL) << 16)
				| ((buf[pos + 2] & 0xFFL) << 8) | (buf[pos + 3] & 0xFFL);
	}
}
