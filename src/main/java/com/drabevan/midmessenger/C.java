package com.drabevan.midmessenger;

import android.util.Log;

/**
 * App-wide constants and the debug log.
 */
public class C {

	/** Most contacts a group chat may take from the picker. */
	public static final int groupMax = 10;

	public static void log(String msg) {
		Log.d("midmessenger", msg);
	}
}
