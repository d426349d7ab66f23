/*
 * Drives group chats and the public wall end to end. Peer sockets from Net log in to the local
 * chat server and send the JSON command lines that group and the NetworkTest helpers build. Each
 * test then checks the app's SQLite tables, preferences, screens and outgoing lines. Net.waitFor
 * runs the main looper so the app's network replies are handled between the checks.
 */
package com.drabevan.midmessenger;

import static com.drabevan.midmessenger.NetworkTest.msg;
import static com.drabevan.midmessenger.NetworkTest.num;
import static com.drabevan.midmessenger.NetworkTest.openChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevan.midmessenger.util.ImageStorage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Groups and the wall, through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupWallTest {
	/**
	 * The app's default preferences, read here for a group's name (key "n" plus the group id) and
	 * for currentChat.
	 */
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Builds a creategroup line; the users are joined with "\",\"", so "1301", "1300", "1302"
	 * become ["1301","1300","1302"], and time is the current epoch milliseconds.
	 */
	static String group(String id, String name, String vis, String... users) {
		return "{\"cmd\":\"creategroup\",\"groupid\":\"" + id + "\",\"name\":\"" + name + "\",\"group_vis\":\"" + vis
				+ "\",\"group_limit\":\"0\",\"time\":" + System.currentTimeMillis() + ",\"userlist\":[\""
				+ String.join("\",\"", users) + "\"]}";
	}

	@Test
	public void groupOfAnotherMemberReachesEveryMemberUntilLeft() throws Exception {
		// The app logs in before the group exists, so it is online when the server hands it the
		// creategroup line.
		Net.connectApp("1300", "t");
		Net.Peer bob = Net.peer("1301"), carol = Net.peer("1302");
		bob.send(group("1310", "Team", "0", "1301", "1300", "1302"));
		// The name stored under "n1310" is the sign that the app has processed the creategroup
		// line.
		Net.waitFor(() -> "Team".equals(pref.getString("n1310", "")));
		// num gives -1 for an empty result, so reading 2 here also proves the conv_list row
		// exists.
		assertEquals(2, num("select data2 from conv_list where user1 = ?", 1310));
		assertEquals(2, num("select count(*) from gc_users where gid = ? and pid in ('1301', '1302')", 1310));
		// Confirms the second member was also told of the group before any message is sent.
		carol.next("creategroup");

		// wcg 1 is the value these group tests use, where the direct chats in NetworkTest use 2.
		ChatActivity chat = openChat("1310", 1);
		ChatActivity.messageText.setText("all");
		chat.sendMessage(null);
		assertEquals("all", bob.next("message").getString("msg"));
		// The member copies carry the group id in _to, not a member's number.
		assertEquals("1310", carol.next("message").getString("_to"));

		shadowOf(chat).clickMenuItem(R.id.groupLeave);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Net.waitFor(chat::isFinishing);
		// After leaving, the 2 read earlier is gone; -1 is what num returns when no row matches.
		assertEquals(-1, num("select data2 from conv_list where user1 = ?", 1310));
		// The queued line for the group id leaves conversations_offline once the server has
		// acknowledged it.
		Net.waitFor(() -> num("select count(*) from conversations_offline where _id = ?", 1310) == 0);
		// the server took the app out: bob's next group line reaches carol only, and would have
		// reached the app before his direct message
		bob.send(msg("1310", 1, 1311, "after"));
		assertEquals("after", carol.next("message").getString("msg"));
		bob.send(msg("1300", 2, 1312, "direct"));
		// Waiting for the direct message gives the zero count below its meaning: without it, a
		// group line could simply not have arrived yet.
		Net.waitFor(() -> num("select count(*) from conversations where user1 = ?", 1301) == 1);
		assertEquals(0, num("select count(*) from conversations where user1 = ?", 1310));
	}

	@Test
	public void wallListsPublicGroupsWithAvatarsAndOpensTheirMessages() throws Exception {
		Net.connectApp("1400", "t");
		Net.Peer bob = Net.peer("1401");
		// Visibility "1" with only the peer as member makes a public group the app does not belong
		// to.
		bob.send(group("1410", "Open", "1", "1401"));
		bob.send(msg("1410", 1, 1411, "welcome"));
		// Two acks, one for the creategroup and one for the message, so the server holds both
		// before the wall asks for them.
		bob.next("ack");
		bob.next("ack");
		File served = new File(Net.avatars, "1410");
		// A 5 by 3 image in the avatar folder under the group id; its width 5 is checked on the
		// wall row.
		ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", served);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and the index;
		// index 1 is the wall.
		WallActivity wall = (WallActivity) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.mainPager + ":1");
		// The refresh listener is private, so reflection calls onRefresh directly, as a pull-down
		// would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(wall.mSwipeRefreshLayout)).onRefresh();
		// The avatar counts as fetched once the stored copy has the same byte length as the served
		// file.
		Net.waitFor(() -> WallActivity.chatUserArr.contains(1410L) && ImageStorage.getImage("1410").length() == served.length());
		assertEquals("Open", WallActivity.chatUserNamesArr.get(1410L));
		ListView list = (ListView) wall.getView().findViewById(R.id.conversations);
		int pos = WallActivity.chatUserArr.indexOf(1410L);
		// Builds the group's row straight from the adapter, without needing a layout pass.
		View row = list.getAdapter().getView(pos, null, list);
		ImageView avatar = (ImageView) row.findViewById(R.id.chatAvatar);
		assertEquals(5, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		assertEquals("welcome", ((TextView) row.findViewById(R.id.textBottom)).getText().toString());

		list.performItemClick(row, pos, pos);
		Net.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// After the started activity has been taken, nothing else may be queued.
		assertNull("one tap opens the chat once", shadowOf(main).peekNextStartedActivity());
		assertEquals("1410", pref.getString("currentChat", ""));
		assertEquals(1, num("select count(*) from conversations where user1 = ? and data3 = 'welcome'", 1410));
		// The tap also asks for the wall messages, recorded as a broadcast tagged getwallmsg.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "getwallmsg".equals(i.getStringExtra("tag"))));
	}
}
