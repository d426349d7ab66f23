/*
 * Hosts the two main pages in a ViewPager, the conversation list at position 0 and the wall at
 * position 1. Creating it starts the network service when none runs and asks for a contact sync.
 * Its new-conversation control is routed to the list fragment.
 */
package com.drabevan.midmessenger;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.drabevan.midmessenger.util.TCP;
import com.drabevan.midmessenger.util.Utils;

/**
 * Launcher: the conversation list and the wall as two pages. Starts the network service and the
 * contact sync.
 */
public class MainActivity extends AppCompatActivity {

	public static String currentChatNotif = "";
	/** The same map the conversation list reads. */
	public static LongSparseArray<Integer> chatMsgStatusArr = RecentActivity.chatMsgStatusArr;
	public static NotificationManager mNotificationManager;

	/**
	 * The page count and the titles both come from this array, so its order must match getItem:
	 * entry 0 titles RecentActivity, entry 1 WallActivity.
	 */
	private static final int[] pageTitles = { R.string.chats, R.string.wall };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewPager pager = (ViewPager) findViewById(R.id.mainPager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new RecentActivity() : new WallActivity();
			}

			@Override
			public int getCount() {
				return pageTitles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(pageTitles[position]);
			}
		});
		// The result is ignored; the call only starts TCP while its client is still null.
		TCP.isTCPRunning(this);
		Utils.syncContact(this);
	}

	/** The list page's new-conversation control. */
	public void newConv(View v) {
		// FragmentPagerAdapter tags each page "android:switcher:" plus pager id plus position, so
		// this finds the list page the adapter created.
		Fragment recent = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.mainPager + ":0");
		((RecentActivity) recent).newConv(v);
	}
}
