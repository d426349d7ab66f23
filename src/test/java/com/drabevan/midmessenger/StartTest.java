package com.drabevan.midmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.drabevan.midmessenger.util.BootReceiver;
import com.drabevan.midmessenger.util.TCP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsListAndWall() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) main.findViewById(R.id.mainPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":0"));
	}

	@Test
	public void bootStartsTheService() {
		new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TCP.class.getName(), started.getComponent().getClassName());
	}
}
