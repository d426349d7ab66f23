/*
 * Robolectric checks of the conversation list and the screens around it: opening chats by tap,
 * context menu and notification, starting a new conversation, and editing a group through
 * GroupChat and ContactsActivityPicker. Each test starts from a fresh database with a fixed own
 * login, nick, one saved contact nick and one group name. Results are read back from the
 * preferences a chat is opened with, the next started activity, or single SQL values.
 */
package com.drabevan.midmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevan.midmessenger.db.DBHelper;
import com.drabevan.midmessenger.db.DataBaseAdapter;
import com.drabevan.midmessenger.util.ChatNotification;
import com.drabevan.midmessenger.util.ChatNotificationReceiver;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsTest {

	Application app;
	SharedPreferences pref;
	DataBaseAdapter db;
	long now = System.currentTimeMillis() / 1000;

	@Before
	public void setUp() throws Exception {
		// The helper is a static singleton: drop it so each test opens its own fresh database.
		Field helper = DBHelper.class.getDeclaredField("sInstance");
		helper.setAccessible(true);
		helper.set(null, null);
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		pref.edit().putString("LOGIN", "15550000").putString("ID", "tok").putString("NICK", "Me")
				.putString("nick15550001", "Ann").putString("n777", "Team").commit();
		db = new DataBaseAdapter(app).open();
	}

	String query(String sql) {
		Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery(sql, null);
		// First column of the first row, or null when nothing is returned; counts come back as
		// strings such as "0".
		String res = c.moveToNext() ? c.getString(0) : null;
		c.close();
		return res;
	}

	RecentActivity list() {
		// setup runs the activity to resumed; the idle lets the pager attach its fragments before
		// page 0 is looked up by its FragmentPagerAdapter tag.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (RecentActivity) main.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.mainPager + ":0");
	}

	ListView rows(RecentActivity f) {
		return (ListView) f.getView().findViewById(R.id.conversations);
	}

	RoboMenuItem item(int id, int position) {
		RoboMenuItem item = new RoboMenuItem(id);
		// The tests pass the row position as the group id of the menu item.
		item.setGroupId(position);
		return item;
	}

	Intent started() {
		// Each call takes the next started activity off the queue, so each intent is checked once
		// and in order.
		return shadowOf(app).getNextStartedActivity();
	}

	void assertChat(Intent it, String chat, int wcg, String name) {
		assertEquals(ChatActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(chat, pref.getString("currentChat", ""));
		assertEquals(wcg, pref.getInt("wcg", 0));
		assertEquals(name, pref.getString("currentName", ""));
	}

	void twoRows() {
		// A one-to-one row (data2 0) with 2 unread and a group row (data2 2) ten seconds older;
		// the newer row comes first in the list.
		db.updateConv_list("15550001", "hello", 0, 0, 2, now);
		db.updateConv_list("777", "hi all", 0, 2, 0, now - 10);
	}

	@Test
	public void listShowsRowsAndTapOpensChat() {
		twoRows();
		ListView lv = rows(list());
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// Ann comes from nick15550001 and Team from n777, both set in setUp.
		assertEquals("Ann", ((TextView) row.findViewById(R.id.textTop)).getText().toString());
		assertEquals("hello", ((TextView) row.findViewById(R.id.textBottom)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.msgCount)).getText().toString());
		row = lv.getAdapter().getView(1, null, lv);
		assertEquals("Team", ((TextView) row.findViewById(R.id.textTop)).getText().toString());
		// A group row opens the chat with wcg 1 and its stored group name.
		lv.performItemClick(row, 1, 0);
		assertChat(started(), "777", 1, "Team");
	}

	@Test
	public void contextMenuOpensChangesAndDeletes() {
		twoRows();
		db.insertGroupChatUser(0, "777", "15550004");
		db.insertMessage("15550001", "0", "hello", 1, 0, 0L, 2, 0L, now);
		RecentActivity f = list();
		// Menu ids as the list handles them here: 0 opens the chat, 7 opens GroupChat with groupid
		// set, 9 removes the group's members and its row, 2 deletes the chat's messages and its
		// row.
		f.onContextItemSelected(item(0, 0));
		assertChat(started(), "15550001", 2, "Ann");
		f.onContextItemSelected(item(7, 1));
		assertEquals(GroupChat.class.getName(), started().getComponent().getClassName());
		assertEquals("777", pref.getString("groupid", ""));
		f.onContextItemSelected(item(9, 1));
		assertEquals("0", query("SELECT count(*) FROM gc_users WHERE gid = 777"));
		assertEquals(1, rows(f).getAdapter().getCount());
		f.onContextItemSelected(item(2, 0));
		assertEquals("0", query("SELECT count(*) FROM conversations WHERE user1 = 15550001"));
		assertEquals(0, rows(f).getAdapter().getCount());
	}

	@Test
	public void newConversationListsContactsAndOpensChat() {
		// A synced contact with no phone-book entry, so the new-conversation list names it by its
		// number.
		db.syncContact(0, "15550002", "", now);
		ViewGroup page = (ViewGroup) list().getView();
		// Child 1 of the list page is the control that calls newConv.
		page.getChildAt(1).performClick();
		Intent it = started();
		assertEquals(ContactsListFragment.class.getName(), it.getComponent().getClassName());
		ContactsListFragment contacts = Robolectric.buildActivity(ContactsListFragment.class, it).setup().get();
		ListView lv = (ListView) contacts.findViewById(R.id.listView);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("+15550002", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		lv.performItemClick(row, 0, 0);
		// With no phone-book name the number stands as the chat name, and the contacts screen
		// finishes after opening the chat.
		assertChat(started(), "15550002", 2, "15550002");
		assertTrue(contacts.isFinishing());
	}

	ActivityController<GroupChat> group;

	/** The list's "change group" on group 777, then GroupChat's control that opens the picker. */
	ContactsActivityPicker openPicker() {
		db.updateConv_list("777", "hi all", 0, 2, 0, now);
		// A leftover entry checks that GroupChat clears its static selection on create.
		GroupChat.checkUserPhone.add("stale");
		list().onContextItemSelected(item(7, 0));
		group = Robolectric.buildActivity(GroupChat.class, started()).setup();
		assertTrue(GroupChat.checkUserPhone.isEmpty());
		ViewGroup root = (ViewGroup) group.get().findViewById(R.id.groupName).getParent();
		// Child 2 of the group layout opens the picker; child 3 saves.
		root.getChildAt(2).performClick();
		Intent it = started();
		assertEquals(ContactsActivityPicker.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(ContactsActivityPicker.class, it).setup().get();
	}

	CheckBox box(ContactsActivityPicker picker, int position) {
		ListView lv = (ListView) picker.findViewById(R.id.listView);
		return (CheckBox) lv.getAdapter().getView(position, null, lv).findViewById(R.id.chklist);
	}

	@Test
	public void inviteAddsPickedMembersAndSendsGroup() {
		db.syncContact(0, "15550004", "", now);
		db.syncContact(0, "15550005", "", now);
		ContactsActivityPicker picker = openPicker();
		EditText name = (EditText) group.get().findViewById(R.id.groupName);
		assertEquals("Team", name.getText().toString());
		// Position 1 is 15550005, the second synced contact, so checkUser gets 1 and
		// checkUserPhone that number.
		box(picker, 1).performClick();
		((ViewGroup) picker.findViewById(R.id.listView).getParent()).getChildAt(1).performClick();
		assertTrue(picker.isFinishing());
		// Pause and resume rerun onResume, which writes the picked numbers into groupUsers.
		group.pause().resume();
		assertEquals("15550005", ((TextView) group.get().findViewById(R.id.groupUsers)).getText().toString());
		name.setText("Team 2");
		((ViewGroup) name.getParent()).getChildAt(3).performClick();
		assertEquals("15550005", query("SELECT pid FROM gc_users WHERE gid = 777 AND cid = 1"));
		assertEquals("Team 2", pref.getString("n777", ""));
		assertEquals("2", query("SELECT data2 FROM conv_list WHERE user1 = 777"));
		String sent = query("SELECT data3 FROM conversations_offline WHERE _id = 777");
		// The creategroup line queued under the group id lists the own login followed by the
		// picked member.
		assertTrue(sent, sent.contains("\"cmd\":\"creategroup\"") && sent.contains("[\"15550000\",\"15550005\"]"));
		assertTrue(group.get().isFinishing());
	}

	@Test
	public void pickerStopsAtGroupMaxAndUncheckRemovesTheNumber() {
		// groupMax + 1 contacts, 15551010 up to 15551020, one more than the picker accepts.
		for (int i = 0; i <= C.groupMax; i++) {
			db.syncContact(0, "155510" + (10 + i), "", now);
		}
		ContactsActivityPicker picker = openPicker();
		for (int i = 0; i < C.groupMax; i++) {
			box(picker, i).performClick();
		}
		CheckBox last = box(picker, C.groupMax);
		// The eleventh check is refused: the box stays clear, the lists stay at groupMax and the
		// grlimit toast shows.
		last.performClick();
		assertFalse(last.isChecked());
		assertEquals(C.groupMax, GroupChat.checkUser.size());
		assertEquals(app.getString(R.string.grlimit), ShadowToast.getTextOfLatestToast());
		CheckBox third = box(picker, 2);
		assertTrue(third.isChecked());
		// Unchecking position 2 removes both its position and its number 15551012, leaving
		// groupMax - 1 entries.
		third.performClick();
		assertFalse(GroupChat.checkUserPhone.contains("15551012"));
		assertFalse(GroupChat.checkUser.contains(2));
		assertEquals(C.groupMax - 1, GroupChat.checkUserPhone.size());
	}

	/** Two messages pushed as TCP does, another sender's first; returns the chat the notification's tap opens. */
	Intent tap(String chat, int wcg) throws Exception {
		// Registers the app's raw sound with ShadowMediaPlayer, which needs known media info for
		// any player set to that resource.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alleyesonme),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		ChatNotification.push(app, pref, db, 1L, "15550002", "15550002", "15550002", "first", 0, 1);
		ChatNotification.push(app, pref, db, 2L, "15550001", "15550001", chat, "hey", wcg, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only notification 0 is tapped; its content intent must carry user1 of the second push
		// for the checks that follow.
		Intent it = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		ChatNotificationReceiver receiver = Robolectric.buildActivity(ChatNotificationReceiver.class, it).create().get();
		assertTrue(receiver.isFinishing());
		return started();
	}

	@Test
	public void notificationTapOpensTheChat() throws Exception {
		// wcg 0 is a one-to-one message, so the chat opens with wcg 2 and the saved nick Ann.
		assertChat(tap("15550001", 0), "15550001", 2, "Ann");
	}

	@Test
	public void notificationTapOpensAGroupAsGroup() throws Exception {
		// No conv_list row for 777 is added here, so the receiver's group branch, taken only for
		// data2 from 2 to 5, depends on what push stored.
		assertChat(tap("777", 1), "777", 1, "Team");
	}
}
