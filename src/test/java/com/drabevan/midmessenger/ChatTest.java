/*
 * Robolectric checks of the chat screen: message rows drawn by ChatAdapter, the smile pager with
 * its recent page, and the countdown of a time-limited group. Each test seeds the database or
 * preferences first, opens the chat through NetworkTest.openChat, and lets the main looper run
 * before reading views.
 */
package com.drabevan.midmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevan.midmessenger.db.DataBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	Context app = RuntimeEnvironment.getApplication();

	// Opens the chat the way RecentActivity does.
	private ChatActivity open(String chat, int wcg) {
		// A second of looper time lets work the activity posts with a delay run before the test
		// reads views.
		ChatActivity a = NetworkTest.openChat(chat, wcg);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return a;
	}

	private DataBaseAdapter db() {
		DataBaseAdapter db = new DataBaseAdapter(app);
		db.open();
		return db;
	}

	private int color(View v) {
		// Rows set a plain colour background, which Android holds as a ColorDrawable.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private int tick(View row) {
		// The id of the resource the tick image was loaded from, e.g. R.mipmap.ic_check1 for a row
		// with report level 1.
		return shadowOf(((ImageView) row.findViewById(R.id.chatReport)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void historyRowsTicksColoursWallpaperAndSelection() throws Exception {
		// A small JPEG at messenger/stuff/wallpaper.jpg must end up as the chat background, which
		// the BitmapDrawable check reads.
		File dir = new File(Environment.getExternalStorageDirectory(), "messenger/stuff");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "wallpaper.jpg"));
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nick4915111", "Bob")
				.putString("NICK", "Me").commit();
		long now = System.currentTimeMillis() / 1000;
		DataBaseAdapter db = db();
		// The last argument is the time shown: three days ago gives a date, now gives a clock
		// time. Sender "0" marks own messages, and the fifth argument is the report level, 1 or 2,
		// that the ticks show.
		db.insertMessage("4915111", "4915111", "hi [1f604]", 1, 0, 0L, 2, 0L, now - 3 * 86400);
		db.insertMessage("4915111", "4915111", "again", 1, 0, 0L, 2, 0L, now);
		db.insertMessage("4915111", "0", "sent", 1, 1, 0L, 2, 0L, now);
		db.insertMessage("4915111", "0", "delivered", 1, 2, 0L, 2, 0L, now);

		ChatActivity a = open("4915111", 2);
		assertTrue(a.findViewById(R.id.drawer_layout).getBackground() instanceof BitmapDrawable);
		ListView list = (ListView) a.findViewById(R.id.conversations);
		// All four rows must be laid out so getChildAt reaches each one.
		assertEquals(4, list.getChildCount());
		View[] row = new View[4];
		for (int i = 0; i < 4; i++)
			row[i] = list.getChildAt(i);

		// Head rows name the sender; the smile is an image; older messages show the date.
		assertEquals("Bob", ((TextView) row[0].findViewById(R.id.chatUser)).getText().toString());
		assertEquals(View.GONE, row[1].findViewById(R.id.chatUser).getVisibility());
		assertEquals("Me", ((TextView) row[2].findViewById(R.id.chatUser)).getText().toString());
		Spanned text = (Spanned) ((TextView) row[0].findViewById(R.id.chatText)).getText();
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
		assertEquals(android.text.format.DateFormat.getMediumDateFormat(app).format((now - 3 * 86400) * 1000),
				((TextView) row[0].findViewById(R.id.chatTime)).getText().toString());
		assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(now * 1000),
				((TextView) row[1].findViewById(R.id.chatTime)).getText().toString());

		// Ticks only on own rows; colours alternate by sender block.
		assertEquals(View.GONE, row[0].findViewById(R.id.chatReport).getVisibility());
		assertEquals(R.mipmap.ic_check1, tick(row[2]));
		assertEquals(R.mipmap.ic_check2, tick(row[3]));
		// Rows 0 and 1 share a sender block and rows 2 and 3 are the own block, so the colour
		// changes only between rows 1 and 2.
		assertEquals(color(row[0]), color(row[1]));
		assertNotEquals(color(row[1]), color(row[2]));
		assertEquals(color(row[2]), color(row[3]));

		// A long press starts selecting; taps then toggle rows.
		int sel = app.getResources().getColor(R.color.lightSel);
		// Read before selecting, so the second tap can be checked to restore the unselected
		// colour.
		int own = color(row[3]);
		list.getOnItemLongClickListener().onItemLongClick(list, row[0], 0, 0);
		assertEquals(sel, color(row[0]));
		// The same tap twice toggles row 3 on and then off.
		list.performItemClick(row[3], 3, 0);
		assertEquals(sel, color(row[3]));
		list.performItemClick(row[3], 3, 0);
		assertEquals(own, color(row[3]));
	}

	@Test
	public void smilePagerAddsDeletesAndClearsRecent() {
		Net.connectApp("5000", "t");
		// One saved smile makes the recent page start with a single entry.
		db().addSmile("1f600");
		ChatActivity a = open("5001", 2);
		a.showSmiles(null);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// Six pages: page 0 is the recent list and page 1 a grid of 189 whose first cell is 1f604.
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(1, grid(a, 0).getCount());
		GridView people = grid(a, 1);
		assertEquals(189, people.getCount());

		// A tap appends the code, shown as its image and listed as a smile of this message.
		people.performItemClick(null, 0, 0);
		Editable typed = ChatActivity.messageText.getText();
		assertEquals("[1f604]", typed.toString());
		assertEquals(1, typed.getSpans(0, typed.length(), ImageSpan.class).length);
		assertEquals("1f604", ChatActivity.EmojiEditTextNow.get(0));
		ChatActivity.messageText.append("x");
		// With "x" after the code, one backspace removes only the x; the next removes the whole
		// bracketed code, which one image span covers.
		page(a, 1).findViewById(R.id.backspace).performClick();
		assertEquals("[1f604]", ChatActivity.messageText.getText().toString());
		page(a, 1).findViewById(R.id.backspace).performClick();
		assertEquals("", ChatActivity.messageText.getText().toString());

		// A sent smile moves to the recent page.
		people.performItemClick(null, 0, 0);
		a.sendMessage(null);
		assertEquals("", ChatActivity.messageText.getText().toString());
		GridView recent = grid(a, 0);
		// The recent page now holds the seeded code and 1f604, in an order the check does not rely
		// on.
		assertEquals(2, recent.getCount());
		assertTrue("1f604".equals(recent.getItemAtPosition(0)) || "1f604".equals(recent.getItemAtPosition(1)));

		// A long press on backspace empties the recent page.
		page(a, 0).findViewById(R.id.backspace).performLongClick();
		// The clear is posted, so the looper must run before the grid is counted again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, grid(a, 0).getCount());
	}

	private View page(ChatActivity a, int n) {
		// FragmentPagerAdapter's tag for page n of the smile pager.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n).getView();
	}

	private GridView grid(ChatActivity a, int n) {
		return (GridView) page(a, n).findViewById(R.id.smileGrid);
	}

	@Test
	public void groupShowsTimeLeftThenHidesInputWhenExpired() {
		long now = System.currentTimeMillis() / 1000;
		// 7230 s left is 2 h 0 min 30 s, shown as "2 hours"; while time remains the input bar
		// stays visible.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("group_limit77", now + 7230).commit();
		ChatActivity a = open("77", 1);
		assertEquals("2 hours", a.getSupportActionBar().getSubtitle().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.linear_layout).getVisibility());

		// A limit 10 s in the past reopens as expired: the subtitle changes, the input bar is
		// hidden and a toast says why.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("group_limit77", now - 10).commit();
		a = open("77", 1);
		assertEquals(app.getString(R.string.expired), a.getSupportActionBar().getSubtitle().toString());
		assertEquals(View.GONE, a.findViewById(R.id.linear_layout).getVisibility());
		assertEquals(app.getString(R.string.groupExpiredTime), ShadowToast.getTextOfLatestToast());
	}
}
