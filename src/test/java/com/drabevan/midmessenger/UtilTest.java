/*
 * Covers HttpUtils's request queue and password hash, and the settings row written through
 * DataBaseAdapter. The queue test uses the local chat server's HTTP port and its avatar folder.
 */
package com.drabevan.midmessenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.drabevan.midmessenger.db.DataBaseAdapter;
import com.drabevan.midmessenger.util.cropimage.HttpUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpUtils and the settings row, which no screen reaches. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void queryQueueGoesOnAfterAnEmptyReply() throws Exception {
		// startServer binds port 5223 for the HTTP requests and creates the avatar folder used
		// below.
		Net.startServer();
		// An empty avatar file for 1501 makes the first request get an empty reply.
		new File(Net.avatars, "1501").createNewFile();
		String url = "http://server.example:5223/getavatar/";
		HttpUtils.query(app, PreferenceManager.getDefaultSharedPreferences(app), url + "1501", "empty");
		HttpUtils.query(app, PreferenceManager.getDefaultSharedPreferences(app), url + "1502", "next");
		// The second request, tagged "next", must still be broadcast, which shows the empty reply
		// did not stop the queue.
		Net.waitFor(() -> {
			for (Intent i : shadowOf(app).getBroadcastIntents())
				if ("next".equals(i.getStringExtra("tag")))
					return true;
			return false;
		});
	}

	@Test
	public void passwordHashTakesEveryByte() throws Exception {
		byte[] bytes = "pässwörd".getBytes("UTF-8");
		// MD5 over the UTF-8 bytes, where each accented letter is two bytes, printed as 32
		// lowercase hex digits with leading zeros kept by %032x.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		assertEquals(md5, HttpUtils.convertPassMd5("pässwörd"));
	}

	@Test
	public void settingsUpdateKeepsTheRow() {
		DataBaseAdapter db = new DataBaseAdapter(app).open();
		// Inserts the settings row and then updates it; setting 1 must read "1" after the update.
		db.insertSettings();
		db.updateSettings();
		assertEquals("1", db.getSetting(1));
	}
}
