/*
 * Checks the two ways the TCP network service gets started while it is not running. Launching
 * MainActivity builds a two-page pager, RecentActivity at index 0 and WallActivity at index 1, and
 * asks for the service. A boot-completed broadcast asks for it too.
 */
package com.drabevan.midmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;

import com.drabevan.midmessenger.util.TCP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Destroys any service an earlier test created and registers the fake contacts provider, so
	 * MainActivity's contact queries are answered.
	 */
	@Before
	public void appNotRunning() {
		Net.stopApp();
		Robolectric.setupContentProvider(Net.Contacts.class, ContactsContract.AUTHORITY);
	}

	@Test
	public void launcherShowsListAndWall() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) main.findViewById(R.id.mainPager);
		// Exactly two pages, with the fragments found by the pager's "android:switcher:" tags.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":0") instanceof RecentActivity);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":1") instanceof WallActivity);
		// Robolectric records the start request instead of running the service, so only the target
		// class is checked.
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(TCP.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void bootStartsTheService() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling delivers the broadcast to the app's receiver, which then asks for the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TCP.class.getName(), started.getComponent().getClassName());
	}
}
