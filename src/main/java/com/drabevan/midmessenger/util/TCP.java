/*
 * Keeps one ClientThread connection to the chat server. The handler joins received chunks into
 * lines and handles each JSON line by its cmd, while send() either hands a line to the client's
 * sendHandler or parks it in pending. A 500 ms tick logs in once per new socket and sends pending
 * after the login line. A 5 s tick resends the offline table until the server acks each row.
 * Results return to the screens as "Async" broadcasts.
 */
package com.drabevan.midmessenger.util;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.drabevan.midmessenger.C;
import com.drabevan.midmessenger.db.DataBaseAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network service: keeps ClientThread connected to the chat server, handles the lines it
 * receives and sends the app's lines, the typing broadcasts and the offline queue.
 */
public class TCP extends Service {

	private static final String HOST = "server.example";
	private static final int PORT = 5222;
	private static String tag = "TCP";
	/**
	 * Non-null from onCreate until onDestroy; isTCPRunning takes it as the sign that the service
	 * is up.
	 */
	private static ClientThread client;
	/** The socket the server knows us on; a new socket of ClientThread is announced again. */
	private static Socket loggedIn;
	/** Lines sent before the connection is up, sent once it is. */
	private static final ArrayList<String> pending = new ArrayList<String>();
	private ScheduledExecutorService timer;
	private SharedPreferences pref;
	private StringBuilder received = new StringBuilder();

	/**
	 * startService on an already created service does not run onCreate again, so repeated calls
	 * before client is set make no second ClientThread.
	 */
	public static boolean isTCPRunning(Context context) {
		if (client != null)
			return true;
		context.startService(new Intent(context, TCP.class));
		return false;
	}

	public static boolean isConnected() {
		// Compared by identity: after ClientThread replaces its socket, this is false until the
		// timer's login records the new one.
		return loggedIn != null && loggedIn == ClientThread.socket;
	}

	/**
	 * The lock makes the connected check and the post-or-queue one step, so login cannot move
	 * pending onto the socket while a line is being added. The tag argument only labels the log
	 * entry.
	 */
	public static void send(Context context, int type, String msg, String tag) {
		C.log(tag + " > " + msg);
		synchronized (pending) {
			if (isConnected()) {
				Message m = new Message();
				m.what = 2130;
				m.obj = msg;
				client.sendHandler.sendMessage(m);
			} else {
				pending.add(msg);
			}
		}
	}

	/** Downloads the image at url into ImageStorage under name, unless it is there already. */
	public static void getAvatar(final String url, final String name) {
		if (ImageStorage.checkifImageExists(name))
			return;
		new Thread() {
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					if (con.getResponseCode() == 200) {
						ImageStorage.getImage(name).getParentFile().mkdirs();
						InputStream in = con.getInputStream();
						OutputStream out = new FileOutputStream(ImageStorage.getImage(name));
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) > 0)
							out.write(buf, 0, n);
						out.close();
						in.close();
					}
					con.disconnect();
				} catch (IOException e) {
					C.log("avatar " + e.getMessage());
				}
			}
		}.start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		client = new ClientThread(this, handler, HOST, PORT);
		new Thread(client).start();
		registerReceiver(network, new IntentFilter("ChatServiceNetwork"), C.BROADCAST, null);
		timer = Executors.newSingleThreadScheduledExecutor();
		// The first check runs at once and then every 500 ms; the resend starts after 5 s. Both
		// only post to the handler, so all the work runs on the main thread.
		timer.scheduleWithFixedDelay(post(1), 0, 500, TimeUnit.MILLISECONDS);
		timer.scheduleWithFixedDelay(post(2), 5, 5, TimeUnit.SECONDS);
	}

	@Override
	public void onDestroy() {
		// The timer stops first so no new handler messages appear while they are removed. Nulling
		// client and loggedIn lets isTCPRunning start a fresh service and makes isConnected false.
		timer.shutdownNow();
		handler.removeCallbacksAndMessages(null);
		if (client.sendHandler != null)
			client.sendHandler.getLooper().quit();
		try {
			if (ClientThread.socket != null)
				ClientThread.socket.close();
		} catch (IOException e) {
		}
		client = null;
		loggedIn = null;
		unregisterReceiver(network);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Runnable post(final int what) {
		return new Runnable() {
			public void run() {
				handler.sendEmptyMessage(what);
			}
		};
	}

	// 291: data from the server; 1: look for a new connection; 2: send the offline queue again
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 291) {
				received.append(msg.obj);
				int end;
				// A chunk can end mid-line: for "{a}\n{b" only "{a}" is handled, and "{b" waits in
				// received for the next chunk.
				while ((end = received.indexOf("\n")) >= 0) {
					String line = received.substring(0, end).trim();
					received.delete(0, end + 1);
					if (line.length() > 0)
						receive(line);
				}
			} else if (msg.what == 1 && client != null && client.sendHandler != null
					&& ClientThread.socket != null && ClientThread.socket != loggedIn) {
				// Runs once per new socket, because login sets loggedIn to it; resend then pushes
				// the queued offline rows over it.
				login();
				resend();
			} else if (msg.what == 2 && isConnected()) {
				resend();
			}
		}
	};

	private void login() {
		JSONObject js = identity("login");
		synchronized (pending) {
			// loggedIn is set before the sends so send() sees the link as connected and posts
			// instead of queueing again. The snapshot and clear keep the loop from meeting its own
			// lines, and the login goes out ahead of the earlier lines, in their old order. The
			// nested send takes the same lock again, which Java allows.
			loggedIn = ClientThread.socket;
			ArrayList<String> lines = new ArrayList<String>(pending);
			pending.clear();
			send(this, 1, String.valueOf(js), tag);
			for (String line : lines)
				send(this, 1, line, tag);
		}
	}

	private JSONObject identity(String cmd) {
		JSONObject js = new JSONObject();
		try {
			js.put("cmd", cmd);
			js.put("phone", pref.getString("LOGIN", ""));
			js.put("token", pref.getString("ID", ""));
			js.put("nick", pref.getString("NICK", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js;
	}

	/**
	 * Rows leave the table only on an ack, so each unacked row is sent again on every 5 s tick and
	 * after each login.
	 */
	private void resend() {
		DataBaseAdapter db = new DataBaseAdapter(this);
		db.open();
		Cursor c = db.getMessageOffline();
		while (c.moveToNext())
			send(this, 1, c.getString(c.getColumnIndexOrThrow("data3")), tag);
		c.close();
	}

	// Typing from the open chat goes on to the server
	private BroadcastReceiver network = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int mst = intent.getIntExtra("mst", 0);
			if (mst == 60 || mst == 61) {
				JSONObject js = identity("typing");
				try {
					js.put("mst", mst);
					js.put("_to", intent.getStringExtra("_to"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				send(context, 1, String.valueOf(js), tag);
			}
		}
	};

	private void receive(String line) {
		C.log(tag + " < " + line);
		DataBaseAdapter db = new DataBaseAdapter(this);
		db.open();
		try {
			// A line that is not JSON, or that lacks a key a branch reads with get, ends its
			// handling at the catch; work already done for it stays done.
			JSONObject js = new JSONObject(line);
			String cmd = js.getString("cmd");
			Long now = System.currentTimeMillis() / 1000;
			if (cmd.equals("ack")) {
				// the server has the line: it leaves the queue; a message gets its first tick
				db.delMessageOffline(js.getLong("id"));
				if (js.getString("ack").equals("message"))
					report(db, js.getLong("id"), 1);
			} else if (cmd.equals("report")) {
				report(db, js.getLong("msgid"), 2);
			} else if (cmd.equals("message")) {
				String from = js.getString("from");
				int wcg = js.getInt("wcg");
				// Group messages (wcg 1) are filed under the group id in _to, all others under the
				// sender.
				String conv = wcg == 1 ? js.getString("_to") : from;
				String msg = js.getString("msg");
				int mst = js.getInt("mst");
				// The receipt time now goes in the last slot, which ChatTest shows is the time the
				// row displays; the server's time goes just before it.
				Long id = db.insertMessage(conv, from, msg, mst, 0, js.getLong("msgid"), wcg,
						js.getLong("time"), now);
				// optString gives "" when nick is absent, so a message without it clears the saved
				// nick.
				pref.edit().putString("nick" + from, js.optString("nick")).commit();
				ChatNotification.push(this, pref, db, id, from, from, conv, msg, wcg, mst);
				// The report back carries the server's msgid, which the sender's report branch
				// reads to set the second tick.
				JSONObject rep = identity("report");
				rep.put("_to", from);
				rep.put("msgid", js.getLong("msgid"));
				send(this, 1, String.valueOf(rep), tag);
			} else if (cmd.equals("typing")) {
				Intent i = new Intent("Async");
				i.putExtra("type", 3);
				i.putExtra("mst", js.getInt("mst"));
				i.putExtra("_from", js.getLong("from"));
				sendBroadcast(i);
			} else if (cmd.equals("synccontacts")) {
				JSONArray data = js.getJSONArray("data");
				for (int i = 0; i < data.length(); i++)
					db.syncContact(0, data.getString(i), "", now);
			} else if (cmd.equals("creategroup")) {
				// a group another member made or changed: its name, members and list row
				String gid = js.getString("groupid");
				pref.edit().putString("n" + gid, js.getString("name")).commit();
				db.delGroupChatUsers(gid);
				JSONArray users = js.getJSONArray("userlist");
				for (int i = 0; i < users.length(); i++)
					if (!users.getString(i).equals(pref.getString("LOGIN", "")))
						db.insertGroupChatUser(i, gid, users.getString(i));
				db.updateConv_list(gid, "", 0, 2, 0, now);
				Intent i = new Intent("Async");
				i.putExtra("type", 3);
				i.putExtra("mst", 10);
				i.putExtra("froml", gid);
				sendBroadcast(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void report(DataBaseAdapter db, Long id, int rep) {
		db.updateMessageReport(id, rep);
		Intent i = new Intent("Async");
		i.putExtra("type", 3);
		i.putExtra("mst", 50);
		i.putExtra("_id", id);
		i.putExtra("rep", rep);
		sendBroadcast(i);
	}
}
