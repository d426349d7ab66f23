package com.drabevan.midmessenger;

import android.util.Log;

/**
 * App-wide constants and the debug log.
 */
public class C {

	/** Most contacts a group chat may take from the picker. */
	public static final int groupMax = 10;

	/** The signature permission a sender of the app's own broadcasts must hold. */
	public static final String BROADCAST = "com.drabevan.midmessenger.permission.BROADCAST";

	/**
	 * Every debug line goes out under the one tag "midmessenger", so a single logcat filter shows
	 * them all.
	 */
	public static void log(String msg) {
		Log.d("midmessenger", msg);
	}
}
