package com.drabevan.midmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.drabevan.midmessenger.util.TCP;
import com.drabevan.midmessenger.util.Utils;

import chatserver.ChatServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: the server stand-in (once per JVM), the app's network service connected to it,
 * other users as plain sockets, and the phone's contacts.
 */
public class Net {
	/** The stand-in's avatar folder: a file named by a group id is that group's avatar. */
	public static final File avatars = new File(System.getProperty("java.io.tmpdir"), "midmessenger-avatars");
	/** The phone's contacts, number (digits only) to name, as Utils.syncContact reads them. */
	public static final Map<String, String> contacts = new LinkedHashMap<>();
	/**
	 * Static per class loader. A new sandbox can reset it while the port is still held in this
	 * JVM.
	 */
	private static boolean started;
	private static ServiceController<TCP> service;

	public static void startServer() {
		if (started)
			return;
		started = true;
		avatars.mkdirs();
		try {
			// 5222 is the line protocol used by TCP and Peer, and 5223 serves HTTP such as
			// /getavatar/.
			new ChatServer(avatars).start(5222, 5223);
		} catch (IOException e) {
			// already bound by the stand-in an earlier sandbox started in this JVM
		}
	}

	/** Sets the identity prefs and the phone's contacts, creates TCP as the host would and waits until it is logged in. */
	public static void connectApp(String login, String token) {
		startServer();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("LOGIN", login).putString("ID", token).putString("NICK", "nick" + login).commit();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Every media source reports a 100 ms length and prepares without delay, so playback in
		// the app does not fail under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Only one TCP service exists at a time. A new login replaces the old service rather than
		// adding a second.
		stopApp();
		service = Robolectric.buildService(TCP.class).create();
		waitFor(TCP::isConnected);
	}

	/** Destroys the service connectApp created, as the host would: the app is offline. */
	public static void stopApp() {
		try {
			if (service != null)
				service.destroy();
		} catch (IllegalArgumentException e) {
			// made in an earlier test, whose application has dropped its receivers already
		}
		service = null;
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		// 10 s in nanoseconds.
		long end = System.nanoTime() + 10_000_000_000L;
		while (true) {
			// Runs posted callbacks and broadcasts before each check; without it, main-thread work
			// would never happen.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Another user: a plain socket logged in to the stand-in as number. */
	public static Peer peer(String number) {
		startServer();
		try {
			Peer p = new Peer(new Socket("server.example", 5222));
			p.send("{\"cmd\":\"login\",\"phone\":\"" + number + "\"}");
			// answered only once the login is in
			p.send("{\"cmd\":\"synccontacts\",\"data\":[]}");
			p.next("synccontacts");
			return p;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	public static class Peer {
		private final BufferedReader in;
		private final OutputStream out;

		Peer(Socket s) throws IOException {
			// A 10 s read timeout makes next fail instead of blocking the test forever.
			s.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			out = s.getOutputStream();
		}

		public void send(String json) {
			try {
				out.write((json + "\n").getBytes("UTF-8"));
				out.flush();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}

		/** The next line with this cmd (others are passed over); fails after 10 s without one. */
		public JSONObject next(String cmd) {
			try {
				while (true) {
					// readLine returns null when the stream closes. The JSONObject constructor
					// then throws, and that is turned into an AssertionError below.
					JSONObject js = new JSONObject(in.readLine());
					if (js.getString("cmd").equals(cmd))
						return js;
				}
			} catch (IOException | JSONException | NullPointerException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The phone's contacts provider, serving the three queries the app makes from the contacts map. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> path = uri.getPathSegments();
			MatrixCursor c;
			// Segment 1 is the looked-up number. It is reduced to digits to match the map's keys.
			if (path.get(0).equals("phone_lookup")) {
				c = new MatrixCursor(new String[] { "_id", "display_name" });
				String number = Utils.normalizeNumber(path.get(1));
				if (contacts.containsKey(number))
					c.addRow(new Object[] { number, contacts.get(number) });
			} else if (path.get(0).equals("contacts")) {
				// Each contact's _id is its own number, so the phone query below can return "+"
				// plus that id.
				c = new MatrixCursor(new String[] { "_id", "has_phone_number" });
				for (String number : contacts.keySet())
					c.addRow(new Object[] { number, 1 });
			} else {
				// The phone query by contact id: args[0] is the id, which is the number.
				c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
				c.addRow(new Object[] { "+" + args[0] });
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
