package com.drabevan.midmessenger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.drabevan.midmessenger.db.DataBaseAdapter;
import com.drabevan.midmessenger.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * New conversation: lists the stored contacts, named by the phone contact found for "+" plus the
 * number as in ContactsActivityPicker; a tap opens the one-to-one chat with that contact.
 */
public class ContactsListFragment extends AppCompatActivity {

	/**
	 * The rows are kept as a field so the click listener reads the same row the adapter shows at
	 * that position.
	 */
	ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_list);
		DataBaseAdapter db = new DataBaseAdapter(this);
		db.open();
		Cursor c = db.getContacts();
		while (c.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			String user1 = c.getString(c.getColumnIndexOrThrow("user1"));
			row.put("user1", user1);
			// Numbers are stored without "+", so both the lookup and the shown phone add it.
			row.put("name", Utils.getContactDisplayNameByNumber("+" + user1, this));
			row.put("phone", "+" + user1);
			rows.add(row);
		}
		// The rows are copied out first, so the cursor can be closed before the list exists.
		c.close();
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "phone" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String user1 = rows.get(position).get("user1");
				String name = rows.get(position).get("name");
				// The same values RecentActivity stores for a one-to-one chat; without a contact
				// name the number stands as the name.
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(ContactsListFragment.this).edit();
				editor.putString("currentChat", user1);
				editor.putLong("MsgLasId", 0);
				editor.putInt("wcg", 2);
				editor.putBoolean("iswall", false);
				editor.putString("currentName", name.length() == 0 ? user1 : name);
				editor.commit();
				startActivity(new Intent(ContactsListFragment.this, ChatActivity.class));
				// Finishing here means going back from the chat skips this list.
				finish();
			}
		});
	}
}
