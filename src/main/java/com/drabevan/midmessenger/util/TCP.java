package com.drabevan.midmessenger.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON (compile placeholder): to be written for issue 3.
public class TCP extends Service {
	public static void send(Context context, int type, String msg, String tag) { }
	public static boolean isConnected() { return false; }
	public static boolean isTCPRunning(Context context) { return false; }
	public static void getAvatar(String url, String name) { }
	@Override
	public IBinder onBind(Intent intent) { return null; }
}
