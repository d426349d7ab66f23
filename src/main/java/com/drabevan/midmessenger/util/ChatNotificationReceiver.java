package com.drabevan.midmessenger.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.drabevan.midmessenger.ChatActivity;
import com.drabevan.midmessenger.R;
import com.drabevan.midmessenger.db.DataBaseAdapter;

/**
 * The notification's tap: opens the chat of extra user1 with the values RecentActivity stores for
 * it (group or one-to-one by conv_list data2) and closes.
 */
public class ChatNotificationReceiver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String user1 = getIntent().getStringExtra("user1");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		DataBaseAdapter db = new DataBaseAdapter(this);
		db.open();
		// Without a conv_list row for user1, type stays 0 and the chat opens as one-to-one.
		int type = 0;
		Cursor c = db.getConv_list();
		// The whole list is scanned, so if user1 has several rows the last row's data2 wins.
		while (c.moveToNext()) {
			if (user1.equals(c.getString(c.getColumnIndexOrThrow("user1")))) {
				type = c.getInt(c.getColumnIndexOrThrow("data2"));
			}
		}
		c.close();
		SharedPreferences.Editor editor = pref.edit();
		// data2 from 2 to 5 opens as a group (wcg 1), named by the "n" pref of the group id.
		if (type > 1 && type < 6) {
			editor.putInt("wcg", 1);
			editor.putString("currentName", pref.getString("n" + user1,
					getResources().getString(R.string.noname)));
		} else {
			// Name fallback order as in the list: saved nick, phone contact, bare number.
			String name = pref.getString("nick" + user1, "");
			if (name.length() == 0) {
				name = Utils.getContactDisplayNameByNumber("+" + user1, this);
			}
			if (name.length() == 0) {
				name = user1;
			}
			editor.putInt("wcg", 2);
			editor.putString("currentName", name);
		}
		editor.putString("currentChat", user1);
		editor.putLong("MsgLasId", 0);
		editor.putBoolean("iswall", false);
		editor.commit();
		startActivity(new Intent(this, ChatActivity.class));
		finish();
	}
}
