/*
 * Shows the user's recent conversations as a list and keeps that list current. updateListview
 * reads the conversation table through DataBaseAdapter and fills the static per-chat maps keyed by
 * chat id, which RecentAdapter reads row by row. A broadcast receiver, registered in onResume and
 * removed in onPause, calls updateListview again when certain status messages arrive. Tapping a
 * row or choosing a context-menu item writes the chosen chat into default SharedPreferences before
 * starting ChatActivity or GroupChat, which read it from there.
 */
package com.drabevan.midmessenger;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drabevan.midmessenger.db.DataBaseAdapter;
import com.drabevan.midmessenger.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class RecentActivity extends Fragment {
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	static final String TAG = "GCM Demo";
	public static String LOGIN = "";
	public static String PASS = "";
	public static String currentChatNotif = "";
	public static String currentChatNotifNow = "";
	public static Boolean trig = false;
	/**
	 * Ordered chat ids, one per list row; the maps below are keyed by these ids, not by row
	 * position.
	 */
	public static ArrayList<Long> chatUserArr = new ArrayList<Long>();
	public static LongSparseArray<String> chatUserNamesArr = new LongSparseArray<String>();
	public static LongSparseArray<String> chatUserAvatarArr = new LongSparseArray<String>();
	public static LongSparseArray<String> chatMsgLastArr = new LongSparseArray<String>();
	public static LongSparseArray<Integer> chatMsgStatusArr = new LongSparseArray<Integer>();
	public static LongSparseArray<Integer> chatMsgCountArr = new LongSparseArray<Integer>();
	public static LongSparseArray<Integer> chatTypingArr = new LongSparseArray<Integer>();
	public static LongSparseArray<Integer> chatTimeArr = new LongSparseArray<Integer>();
	public static LongSparseArray<Integer> chatContactID = new LongSparseArray<Integer>();
	public static String typing = "";
	public static Boolean animation = false;
	private static Long currentChat;
	public static NotificationManager mNotificationManager;
	public static Cursor c;
	public static View v = null;
	ListView listView;
	TextView mDisplay;
	String regid;
	IntentFilter filter = new IntentFilter();
	AtomicInteger msgId = new AtomicInteger();
	DataBaseAdapter db;
	SharedPreferences pref;
	/**
	 * Reassigned in onCreateView; updateListview, its click handler and inviteFriend read this
	 * field.
	 */
	Context context = getActivity();
	/**
	 * Only extras with type 3 are handled; of those, mst values 1, 6 to 10, 50, 60 and 61 rebuild
	 * the list, and every type-3 message is logged whatever its mst.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle.getInt("type") == 3) {
				int mst = bundle.getInt("mst");
				switch (mst) {
				case 1:
					updateListview(false);
					break;
				case 6:
					updateListview(false);
					break;
				case 7:
					updateListview(false);
					break;
				case 8:
					updateListview(false);
					break;
				case 9:
					updateListview(false);
					break;
				case 10:
					updateListview(false);
					break;
				case 50:
					updateListview(false);
					break;
				case 60:
					updateListview(false);
					break;
				case 61:
					updateListview(false);
					break;

				}

				Log.e("RecentActivity", "Received" + mst);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onResume registers the receiver, since only broadcasts with the
		// "Async" action pass this filter.
		filter.addAction("Async");
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_recent, container,
				false);
		v = rootView;
		context = getActivity();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing C.BROADCAST as the permission means only senders holding that permission reach
		// the receiver.
		getActivity().registerReceiver(receiver, filter, C.BROADCAST, null);
		updateListview(true);

	}

	@Override
	public void onPause() {
		super.onPause();
		updateListview(true);
		// Unregistering a receiver that is not registered throws IllegalArgumentException; the
		// empty catch lets onPause finish in that case.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {

		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateListview(true);
	}

	/**
	 * Rebuilds every row from the database: a new chatUserArr is created each call, while the maps
	 * are updated by put, so an id already present is overwritten.
	 */
	public void updateListview(Boolean animate) {

		DataBaseAdapter db = new DataBaseAdapter(getActivity());
		db.open();
		Cursor c = db.getConv_list();
		chatUserArr = new ArrayList<Long>();
		while (c.moveToNext()) {
			String name = "";
			Long user1 = c.getLong(c.getColumnIndexOrThrow("user1"));
			chatUserArr.add(user1);
			int listType = c.getInt(c.getColumnIndexOrThrow("data2"));
			// Names for types 0 and 1 fall back in order: stored nick, contact name for the number
			// with "+" prepended, then the bare id; for id 42 that is "nick42", then the contact
			// for "+42", then "42". Types 2 to 5 use the "n" preference or the noname string; any
			// other type leaves the name empty.
			if (listType == 0 || listType == 1) {
				name = pref.getString("nick" + user1, "");
				if (name.length() == 0) {
					name = Utils.getContactDisplayNameByNumber("+"
							+ user1, context);
				}
				if (name.length() == 0) {
					name = String.valueOf(user1);
				}
			} else if (listType > 1 && listType < 6) {
				name = pref.getString("n" + user1, getResources().getString(
						R.string.noname));

			}
			chatUserNamesArr.put(user1, name);
			String lastmsg = c.getString(c.getColumnIndexOrThrow("msg"));
			if (lastmsg == null) {
				lastmsg = "";
			}
			chatMsgLastArr.put(user1, lastmsg);
			// Column data1 is read as the typing flag and data2 as the chat type, which the click
			// and menu handlers branch on.
			chatTypingArr.put(user1,
					c.getInt(c.getColumnIndexOrThrow("data1")));
			chatMsgStatusArr.put(user1,
					c.getInt(c.getColumnIndexOrThrow("data2")));
			chatTimeArr.put(user1, c.getInt(c.getColumnIndexOrThrow("time")));
			chatMsgCountArr.put(user1,
					c.getInt(c.getColumnIndexOrThrow("msgcount")));
		}
		listView = (ListView) v.findViewById(R.id.conversations);
		// The adapter gets the same list object it displays, so its row count matches chatUserArr;
		// the open db is handed over and not closed here.
		RecentAdapter adapter = new RecentAdapter(context,
				R.layout.activity_recent_row, chatUserArr, db);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					final int position, long id) {
				currentChat = chatUserArr.get(position);
				// Types 2 to 5 store wcg 1 and others wcg 2; both paths reset MsgLasId to 0 and
				// clear iswall before ChatActivity starts.
				int type = chatMsgStatusArr.get(chatUserArr.get(position));
				Log.e("CLICK", "id" + type);
				if (type == 2 || type == 3 || type == 4 || type == 5) {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("currentName", chatUserNamesArr.get(currentChat));
					editor.putBoolean("iswall", false);
					editor.putInt("wcg", 1);
					editor.putString("currentChat", String.valueOf(currentChat));
					editor.putLong("MsgLasId", 0);
					// commit writes synchronously, so the values are stored before ChatActivity is
					// started on the next line.
					editor.commit();
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("currentChat", String.valueOf(currentChat));
					editor.putLong("MsgLasId", 0);
					editor.putInt("wcg", 2);
					editor.putBoolean("iswall", false);
					editor.putString("currentName", chatUserNamesArr.get(currentChat));
					editor.commit();
					startActivity(intent);
				}
			}
		});
		registerForContextMenu(listView);
		// Closing the cursor here is possible because the adapter reads only the static maps, not
		// the cursor.
		c.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int type = chatMsgStatusArr.get(chatUserArr.get(info.position));
		if (type == 0 || type == 1) {
			menu.setHeaderTitle(R.string.acactivity);
			// The row position is used as the menu group id, so onContextItemSelected maps
			// item.getGroupId() back to chatUserArr.
			menu.add(info.position, 0, 0,
					R.string.openConv);
			menu.add(info.position, 2,
					2, R.string.deleteConv);
		} else if (type > 1 && type < 6) {
			menu.setHeaderTitle(R.string.acactivity);
			menu.add(info.position, 7, 7, R.string.grachange);
			menu.add(info.position, 9,
					9, R.string.gradel);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Every branch returns true, so any selection is treated as handled here.
		if (item.getItemId() == 0) {
			// Reuses the row's click listener, giving the same preference writes and ChatActivity
			// launch as a tap.
			listView.performItemClick(null, item.getGroupId(), 0);
		} else if (item.getItemId() == 1) {
			Toast.makeText(getActivity(), "shortcut", Toast.LENGTH_SHORT)
					.show();
		} else if (item.getItemId() == 2) {
			DataBaseAdapter db = new DataBaseAdapter(getActivity());
			db.open();
			// Both delete branches reopen the database, remove the entry by chat id, then rebuild
			// the list so the row disappears.
			db.delConv_list(String.valueOf(chatUserArr.get(item.getGroupId())));
			db.close();
			updateListview(false);

		} else if (item.getItemId() == 7) {
			SharedPreferences.Editor editor = pref.edit();
			// GroupChat is started with no extras; the group id reaches it only through this
			// preference.
			editor.putString("groupid",
					String.valueOf(chatUserArr.get(item.getGroupId())));
			editor.commit();
			Intent intent = new Intent(getActivity(), GroupChat.class);
			startActivity(intent);

		} else if (item.getItemId() == 8) {

		} else if (item.getItemId() == 9) {
			DataBaseAdapter db = new DataBaseAdapter(getActivity());
			db.open();
			db.delGroupChat(String.valueOf(chatUserArr.get(item.getGroupId())));
			db.close();
			updateListview(false);
		}
		return true;
	}

	public void newConv(View v) {
		inviteFriend();
	}

	public void inviteFriend() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Both picker flags are cleared before the contacts screen opens.
		editor.putBoolean("picker", false);
		editor.putBoolean("picker_mul", false);
		editor.commit();
		startActivity(new Intent(getActivity(), ContactsListFragment.class));
	}

}
