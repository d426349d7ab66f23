/*
 * Tests the app's traffic with the local chat server, with a plain Net.Peer socket as the other
 * user. The tests cover contact sync, sending and receiving, delivery ticks, the offline queue,
 * the keyboard send action and typing notices. The static helpers num, openChat and msg are shared
 * with GroupWallTest. num reads the app's database. openChat writes the preferences ChatActivity
 * reads before building it. msg builds an incoming message line.
 */
package com.drabevan.midmessenger;

import static android.content.Context.NOTIFICATION_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.drabevan.midmessenger.db.DBHelper;
import com.drabevan.midmessenger.db.DataBaseAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Contact sync, messages, reports, the offline queue and typing: the app talks to the server
 * stand-in; a plain socket plays the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * The Robolectric application, used for strings, preferences and system services.
	 */
	Context app = RuntimeEnvironment.getApplication();

	/**
	 * Runs a query with one bound argument, turned into text by ""+id. It returns the first column
	 * of the first row as a long, or -1 when there is no row. A count(*) query always returns a
	 * row, so it never yields -1.
	 */
	static long num(String sql, Object id) {
		Cursor c = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().rawQuery(sql, new String[] { "" + id });
		long n = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return n;
	}

	/**
	 * Writes the chat id, name, wcg, iswall false and MsgLasId 0 into preferences, then creates,
	 * starts and resumes ChatActivity, which reads them.
	 */
	static ChatActivity openChat(String chat, int wcg) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("currentChat", chat)
				.putString("currentName", chat).putInt("wcg", wcg).putBoolean("iswall", false)
				.putLong("MsgLasId", 0).commit();
		return Robolectric.buildActivity(ChatActivity.class).setup().get();
	}

	/**
	 * An incoming message line with mst 1 and nick "Bob"; the text and the id go into the JSON
	 * exactly as given.
	 */
	static String msg(String to, int wcg, long id, String text) {
		return "{\"cmd\":\"message\",\"_to\":\"" + to + "\",\"wcg\":" + wcg + ",\"mst\":1,\"msg\":\"" + text
				+ "\",\"msgid\":" + id + ",\"time\":" + System.currentTimeMillis() + ",\"nick\":\"Bob\"}";
	}

	@Test
	public void contactSyncStoresTheRegisteredNumbers() {
		// Two contacts are on the phone, but only 3001 logs in to the server, so only it should be
		// stored as registered.
		Net.contacts.put("3001", "Bob");
		Net.contacts.put("3002", "Carol");
		Net.peer("3001");
		Net.connectApp("3000", "t");
		// Starting MainActivity triggers the contact sync.
		Robolectric.buildActivity(MainActivity.class).setup();
		Net.waitFor(() -> num("select count(*) from contacts where user1 = ?", 3001) == 1);
		assertEquals(0, num("select count(*) from contacts where user1 = ?", 3002));
	}

	@Test
	public void sendNeedsTheConnectionAndLeavesTheQueueOnAck() throws Exception {
		// With the service destroyed, sending shows the no-internet toast and leaves the typed
		// text in place.
		Net.stopApp();
		Net.Peer bob = Net.peer("7001");
		ChatActivity chat = openChat("7001", 2);
		ChatActivity.messageText.setText("hello");
		chat.sendMessage(null);
		assertEquals(app.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
		assertEquals("hello", ChatActivity.messageText.getText().toString());

		Net.connectApp("7000", "t");
		// The text kept from the failed attempt is what goes out once connected.
		chat.sendMessage(null);
		JSONObject got = bob.next("message");
		assertEquals("hello", got.getString("msg"));
		assertEquals("7000", got.getString("from"));
		long id = got.getLong("msgid");
		// The stored row is keyed by the msgid the peer received, with the peer's number in user1.
		assertEquals(7001, num("select user1 from conversations where _id = ? and user2 = '0'", id));
		// The line stays queued in conversations_offline until the server's ack removes it.
		assertEquals(1, num("select count(*) from conversations_offline where _id = ?", id));
		Net.waitFor(() -> num("select count(*) from conversations_offline where _id = ?", id) == 0);
	}

	@Test
	public void receivedMessageReachesListNotificationAndOpenChat() throws Exception {
		Net.connectApp("8000", "t");
		Net.Peer bob = Net.peer("8001");
		Robolectric.buildActivity(MainActivity.class).setup();
		bob.send(msg("8000", 2, 81, "hi there"));
		// The unread count for 8001 reaching 1 shows the message reached the recent list; the name
		// comes from the line's nick.
		Net.waitFor(() -> RecentActivity.chatMsgCountArr.get(8001L, 0) == 1);
		assertEquals("Bob", RecentActivity.chatUserNamesArr.get(8001L));
		// Receiving makes the app send a report carrying the received msgid, 81.
		assertEquals(81, bob.next("report").getLong("msgid"));
		NotificationManager nm = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hi there", n.extras.getString(Notification.EXTRA_TEXT));

		// with the chat open the row is added there and no notification is posted
		ChatActivity chat = openChat("8001", 2);
		bob.send(msg("8000", 2, 82, "second"));
		// The second message shows up in the open chat's list.
		Net.waitFor(() -> chat.cs.chatList.contains("second"));
		// The first notification's text is unchanged.
		assertEquals("hi there", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void ticksFollowTheAckAndTheReport() throws Exception {
		Net.connectApp("9000", "t");
		Net.Peer bob = Net.peer("9001");
		ChatActivity chat = openChat("9001", 2);
		ChatActivity.messageText.setText("tick");
		chat.sendMessage(null);
		long id = bob.next("message").getLong("msgid");
		// The ack moves the sent row's report state to 1 (single tick); the peer's report then
		// moves it to 2 (double tick).
		Net.waitFor(() -> chat.cs.chatListReport.get(0) == 1);
		assertTick(chat, R.mipmap.ic_check1);
		// a report for a message that is not in the open chat is stored only
		bob.send("{\"cmd\":\"report\",\"_to\":\"9000\",\"msgid\":99999}");
		bob.send("{\"cmd\":\"report\",\"_to\":\"9000\",\"msgid\":" + id + "}");
		Net.waitFor(() -> chat.cs.chatListReport.get(0) == 2);
		// The report state 2 is stored in data2 of the message row as well.
		assertEquals(2, num("select data2 from conversations where _id = ?", id));
		assertTick(chat, R.mipmap.ic_check2);
	}

	/**
	 * Checks the tick image on the first row of the open chat by the resource it was created from.
	 */
	static void assertTick(ChatActivity chat, int res) {
		ImageView tick = (ImageView) chat.cl.getViewByPosition(0).findViewById(R.id.chatReport);
		assertEquals(res, shadowOf(tick.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void offlineQueueIsSentAgainUntilAcked() throws Exception {
		Net.stopApp();
		Net.Peer bob = Net.peer("1001");
		DataBaseAdapter db = new DataBaseAdapter(app).open();
		// Timestamps are in seconds and dated a minute back; the queued JSON carries the same
		// moment in milliseconds (old * 1000).
		long old = System.currentTimeMillis() / 1000 - 60;
		long id = db.insertMessage("1001", "0", "queued", 1, 0, 0L, 2, 0L, old);
		db.insertMessageOffline(id, new JSONObject().put("cmd", "message").put("wcg", 2).put("mst", 1)
				.put("_to", "1001").put("msg", "queued").put("msgid", id).put("time", old * 1000).toString(), old);
		Net.connectApp("1000", "t");
		// Connecting sends the queued line without any screen being opened.
		assertEquals("queued", bob.next("message").getString("msg"));
		Net.waitFor(() -> num("select count(*) from conversations_offline where _id = ?", id) == 0);
		// After the ack the queue row is gone and the message row holds report state 1.
		assertEquals(1, num("select data2 from conversations where _id = ?", id));
	}

	@Test
	public void keyboardSendActionSendsWhenEnterIsOn() throws Exception {
		Net.connectApp("1200", "t");
		Net.Peer bob = Net.peer("1201");
		// With "enter" on, the keyboard's done action on the message field sends the text.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enter", true).commit();
		openChat("1201", 2);
		ChatActivity.messageText.setText("by key");
		ChatActivity.messageText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("by key", bob.next("message").getString("msg"));
	}

	@Test
	public void typingGoesBothWays() throws Exception {
		Net.connectApp("1100", "t");
		Net.Peer bob = Net.peer("1101");
		new DataBaseAdapter(app).open().syncContact(0, "1101", "", 1L);
		ChatActivity chat = openChat("1101", 2);
		ChatActivity.messageText.setText("h");
		// Running the looper lets the text-change handling send the typing line.
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject typing = bob.next("typing");
		// mst 60 is the typing notice; 61, sent below, clears it, and the subtitle returns to
		// "online".
		assertEquals(60, typing.getInt("mst"));
		assertEquals("1100", typing.getString("from"));
		bob.send("{\"cmd\":\"typing\",\"_to\":\"1100\",\"mst\":60}");
		Net.waitFor(() -> app.getString(R.string.typing).equals("" + chat.getSupportActionBar().getSubtitle()));
		bob.send("{\"cmd\":\"typing\",\"_to\":\"1100\",\"mst\":61}");
		Net.waitFor(() -> "online".equals("" + chat.getSupportActionBar().getSubtitle()));
	}
}
