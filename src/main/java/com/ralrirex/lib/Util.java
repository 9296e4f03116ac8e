package com.ralrirex.lib;

import android.util.Log;

public final class Util {

	/** Returned by a send that could not be queued: no service, no link or no such characteristic. */
	public static final int PL_BT_ERR = -1;

	private Util() {
	}

	public static void print(String tag, String msg) {
		Log.d(tag, msg);
	}
}
