package com.ralrirex.lib;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Events of PlBleService. They are called on the main thread.
 */
public interface PlBleCallback {

	/**
	 * 0 connecting, 2 connected (services found, notifications on), 1 disconnected,
	 * 5 the connection failed or was lost.
	 */
	void onDeviceStatusChanged(String mac, int status);

	/** A decoded bus value: cmd is the item id, data its value as text. */
	void onDataReceived(int cmd, String data);

	void onCharRead(int status, byte[] data, UUID uuid);

	/** The characteristics of the requested lists that the device has. */
	void onCharFound(ArrayList<UUID> writeList, ArrayList<UUID> notifyList, ArrayList<UUID> readList);

	void onMtuChanged(int mtuValue);

	/** After the name characteristic is read: true when it differs from the advertised name. */
	void onDeviceNameChanged(boolean status);

	void onDataSent(byte[] data, UUID uuid);
}
