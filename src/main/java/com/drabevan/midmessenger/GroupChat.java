package com.drabevan.midmessenger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drabevan.midmessenger.db.DataBaseAdapter;
import com.drabevan.midmessenger.util.Utils;

import java.util.ArrayList;

/**
 * Changes the group in pref groupid: its name and the members picked in ContactsActivityPicker,
 * whose adapter fills checkUser (picker positions) and checkUserPhone (numbers) at the same index.
 */
public class GroupChat extends AppCompatActivity {
	/**
	 * Both lists grow in step, so index i in one matches index i in the other, and save relies on
	 * that.
	 */
	public static ArrayList<Integer> checkUser = new ArrayList<Integer>();
	public static ArrayList<String> checkUserPhone = new ArrayList<String>();
	SharedPreferences pref;
	String groupid;
	EditText groupName;
	TextView groupUsers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		groupid = pref.getString("groupid", "");
		// The lists are static, so a selection left from an earlier visit is dropped here.
		checkUser.clear();
		checkUserPhone.clear();
		groupName = (EditText) findViewById(R.id.groupName);
		// Group names are kept under "n" plus the group id, and the field stays empty when none is
		// stored.
		groupName.setText(pref.getString("n" + groupid, ""));
		groupUsers = (TextView) findViewById(R.id.groupUsers);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs again when the picker closes, so this line shows the members just picked.
		groupUsers.setText(TextUtils.join(", ", checkUserPhone));
	}

	public void pick(View v) {
		startActivity(new Intent(this, ContactsActivityPicker.class));
	}

	/**
	 * Stores the picked members, the name and the list entry (data2 2: group), then sends the
	 * group with all its stored members.
	 */
	public void save(View v) {
		DataBaseAdapter db = new DataBaseAdapter(this);
		db.open();
		// This loop only adds members and removes none stored earlier.
		for (int i = 0; i < checkUser.size(); i++) {
			db.insertGroupChatUser(checkUser.get(i), groupid, checkUserPhone.get(i));
		}
		pref.edit().putString("n" + groupid, groupName.getText().toString()).commit();
		db.updateConv_list(groupid, "", 0, 2, -1, System.currentTimeMillis() / 1000);
		// The members and the name are stored before this call, because it sends what is stored.
		Utils.createGroup(this, groupid, null);
		finish();
	}
}
