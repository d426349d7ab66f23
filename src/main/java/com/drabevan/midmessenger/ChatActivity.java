/*
 * Drives one conversation screen. On resume it reads the open chat id, its name and the chat kind
 * (wcg) from shared preferences, then builds the message list once through ChatListView. It
 * listens for "Async" broadcasts, which add incoming messages, delivery ticks and typing status to
 * that list. Typed text is stored in the local database, sent as JSON over TCP and queued offline,
 * while message types 6, 7 and 8 are broadcast to "ChatServiceNetwork". The emoji pager, keyboard
 * and back-button state are delegated to ChatExtra, and onResume's receiver and text watcher must
 * be released again in onPause.
 */
package com.drabevan.midmessenger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabevan.midmessenger.db.DataBaseAdapter;
import com.drabevan.midmessenger.util.TCP;
import com.drabevan.midmessenger.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several members (messageText, EmojiEditTextNow, lastMsgId, recCount, recorder) are static, so
 * they are shared by every instance of this activity.
 */
public class ChatActivity extends AppCompatActivity {

	Context context;
	ChatAdapter adapter;
	/**
	 * Parallel per-message lists (ids, report states, colors, selections) that ChatListView, the
	 * adapter, the receiver and the action mode all index by list position.
	 */
	ChatStruct cs;
	ChatExtra ce;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	ListView listView;
	ChatListView cl;
	LinearLayout chatCont;
	ViewPager mViewPager;
	ChatSmileAdapter mSectionsPagerAdapter;
	DataBaseAdapter db;
	View view;
	/**
	 * Holds the "Async" action; the receiver is registered with it in onResume and unregistered in
	 * onPause.
	 */
	IntentFilter filter = new IntentFilter();
	TextWatcher watcher;
	/**
	 * An empty currentChat puts the screen in share mode: the title becomes R.string.share and the
	 * text watcher refreshes smiles instead of sending typing status.
	 */
	private String currentChat = "", currentMsg = "", currentName = "";
	private static String tag = "ChatActivity";
	/**
	 * sendMsg reads only index 0 and stores it as a recent smile after a text send.
	 */
	public static ArrayList<String> EmojiEditTextNow = new ArrayList<>();
	/**
	 * Row id of the last message inserted by sendMsg; chatRefresh uses it as the id of new list
	 * rows and bcTyping sends it along.
	 */
	private static Long lastMsgId = 0L;
	/**
	 * Parallel to chatActionIcons; the index matches the type passed to chatAction (0 camera, 1
	 * album, 2 contact, 3 location, 4 voice).
	 */
	private int[] chatActions = { R.string.accamera, R.string.acalbum,
			R.string.accontact, R.string.aclocation, R.string.acvoice };
	private int[] chatActionIcons = { R.drawable.bar_camera, R.drawable.bar_album,
			R.drawable.bar_contact, R.drawable.bar_location, R.drawable.bar_audio };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		context = getApplicationContext();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerLayout.setEnabled(false);

		File f = new File(Environment.getExternalStorageDirectory(),
				"/messenger/stuff/wallpaper.jpg");
		if (f.exists()) {
			ImageView img_view = new ImageView(context);
			try {
				FileInputStream in = new FileInputStream(f);
				img_view.setImageBitmap(BitmapFactory.decodeStream(in));
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			img_view.setLayoutParams(layoutParams);
			// Decodes the wallpaper into a BitmapDrawable and sets it as the drawer layout's
			// background, so it sits behind the whole chat screen.
			try {
				FileInputStream in = new FileInputStream(f);
				mDrawerLayout.setBackground(new BitmapDrawable(getResources(),
						BitmapFactory.decodeStream(in)));
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		cs = new ChatStruct();
		// This ChatStruct is new for each activity instance, and onResume builds the list view
		// only while its chatListId is empty.
		cs.reset();
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		// wcg selects the chat kind: 1 turns on group expiry checks and the invite menu, 2 turns
		// on typing broadcasts, and any non-zero value updates the conversation list after
		// sending.
		wcg = pref.getInt("wcg", 2);
		ce = new ChatExtra(context, pref);
		// mViewPager is still null at this point; prepPager hands the real pager to ChatExtra the
		// first time showSmiles runs.
		ce.setMViewPager(mViewPager);
		ce.getPagerHeight((LinearLayout) findViewById(R.id.chatCont));

		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,
				mDrawerLayout, R.drawable.ic_about, R.string.acactivity,
				R.string.acactivity) {
			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// The numbers passed to setBackBut are state codes that ChatExtra interprets: 5
				// while the smile panel is visible, 0 otherwise, and 6 while the drawer is open.
				if (ChatExtra.visSmiles)
					ce.setBackBut(5);
				else
					ce.setBackBut(0);
				getActionBar().setTitle(currentName);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Smiles are hidden only when the keyboard was visible, and both static flags are
				// cleared so they keep matching what ChatExtra shows.
				if (ChatExtra.visKeyboard) {
					// if keyboard open then hide it
					ChatExtra.visKeyboard = false;
					ce.hideKeyboard();
					if (ChatExtra.visSmiles) {
						ce.hideSmiles();
						ChatExtra.visSmiles = false;
					}
				}
				ce.setBackBut(6);
				getActionBar().setTitle(R.string.acactivity);
			}
		};
		// Stored in a static field, so addChar and other static callers reach the current compose
		// box.
		messageText = (EmojiEditText) findViewById(R.id.messageCompose);
		ce.setMessageText(messageText);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (recording) {
				mHandler.sendEmptyMessageDelayed(1, 1000);
			} else
				return;
			recCount++;
			int min = recCount / 60;
			int sec = recCount % 60;
			wrec_time.setText(String.format("%02d:%02d", min, sec));
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Normalized so it compares equal to the sender ids carried by broadcasts.
		currentChat = Utils.normalizeNumber(pref.getString("currentChat", ""));
		currentName = pref.getString("currentName", "");
		wcg = pref.getInt("wcg", 0);
		if(wcg == 1) {
			// group_limit plus the chat id holds the expiry in unix seconds. A value below 100
			// shows the syncing subtitle; otherwise the remaining seconds are formatted, or
			// "expired" once they reach zero.
			Long time_limit = pref.getLong("group_limit" + currentChat, 99999999999L);
			if(time_limit < 100) getSupportActionBar().setSubtitle(getResources().getString(R.string.groupsync));
			else {
				Long time_left = time_limit - System.currentTimeMillis()/1000;
				if(time_left > 0) getSupportActionBar().setSubtitle(Utils.formatDuration(time_left, context));
				else getSupportActionBar().setSubtitle(getResources().getString(R.string.expired));
			}
		}
		// Marks this chat as the one in the foreground; onPause resets the values to 0 and "-1".
		editor.putInt("currentWindow", 1);
		editor.putString("currentChatNotify", currentChat);
		editor.commit();
		if (currentChat.equals("")) {
			setTitle(R.string.share);
			// The watcher is kept in a field so onPause can remove it; without that, listeners
			// would pile up on the static messageText on each resume.
			messageText.addTextChangedListener(watcher = new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					refreshSmiles();
				}
			});
		} else {
			setTitle(currentName);
			messageText.addTextChangedListener(watcher = new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					// Typing status is broadcast only for chats of kind 2.
					if (wcg == 2)
						changeStatus();
				}
			});
		}
		filter.addAction("Async");
		// Only broadcasts whose sender holds the C.BROADCAST permission are delivered to this
		// receiver.
		registerReceiver(receiver, filter, C.BROADCAST, null);
		// The list is built only while ChatStruct is empty, so later resumes reuse the existing
		// ChatListView.
		if(cs.chatListId.size() == 0) {
			getListView();
			cl.updateListview = false;
		}
		// Single-line input with an IME action when the "enter" preference is on
		if (pref.getBoolean("enter", false))
			if (null != messageText) {
				messageText.setSingleLine(true);
				messageText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				messageText.setImeActionLabel("Send", EditorInfo.IME_ACTION_DONE);
				// With the "enter" preference on, the IME Done action sends the message; every
				// other action is also consumed by returning true.
				messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Masking drops the IME flag bits, so only the action id is compared.
						int actionEnter = actionId & EditorInfo.IME_MASK_ACTION;
						switch (actionEnter) {
						case EditorInfo.IME_ACTION_DONE:
							sendMessage(v);
							return true;
						default:
							return true;
						}
					}
				});
			}
		allowMsg();
	}

	/*
	 * if no rights to write a message
	 */
	private void allowMsg() {
		// Applies only to groups. The input bar is hidden when the limit is a real time (above
		// 100) that has passed, e.g. limit 5000 and now 6000 hides it, while limit 50 (still
		// syncing) keeps it.
		if(wcg == 1) {
			Long time_limit = pref.getLong("group_limit" + currentChat, 99999999999L);
			// Logs the stored limit next to the current time in seconds.
			C.log("Time:"+pref.getLong("group_limit" + currentChat, 99999999999L)+"|"+System.currentTimeMillis()/1000);
			if(time_limit > 100 && time_limit < System.currentTimeMillis()/1000) {
				linear_layout = (LinearLayout) findViewById(R.id.linear_layout);
				linear_layout.setVisibility(View.GONE);
				Toast.makeText(context, getResources().getString(R.string.groupExpiredTime), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void refreshSmiles() {
		// Refresh smiles while typing
		Editable temp = messageText.getText();
		// Text shorter than two characters is skipped.
		if (null != temp && temp.toString().length() >= 2) {
			cs.getSmiledText(context, temp.toString());
		}
	}

	public static void addChar(String smile) {
		// Wraps the smile name in brackets, so "smile" is appended as "[smile]".
		messageText.append("[" + smile + "]");
	}

	/**
	 * Type 2 only sets picker flags in preferences, type 3 and any unlisted type do nothing, and
	 * the camera and gallery use request codes 100 and 200.
	 */
	private void chatAction(int type) {
		switch (type) {
		case 0:
			Intent takePicture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(takePicture, 100);
			break;
		// Album
		case 1:
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, 200);
			break;
		// Contact
		case 2:
			// picker true and picker_mul false select single-contact picking.
			editor.putBoolean("picker", true);
			editor.putBoolean("picker_mul", false);
			editor.commit();
			break;
		case 4:
			openRecorder();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		editor.putInt("currentWindow", 0);
		editor.putString("currentChatNotify", "-1");
		// Keeps the list view's user2_prev value across pauses.
		editor.putString("user2_prev", cl.user2_prev);
		editor.commit();
		// Must stay paired with registerReceiver in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(receiver);
		messageText.removeTextChangedListener(watcher);
		// Setting this to false ends the mHandler timer loop.
		recording = false;
	}

	/**
	 * Wires ChatListView to the conversations ListView and this activity's ChatStruct. A long
	 * press starts the action mode, records the position in chatListSelected and dims the row; the
	 * action mode's destroy callback restores the row.
	 */
	private void getListView() {
		cl = new ChatListView(context, pref,
				(ListView) findViewById(R.id.conversations), cs,wcg);
		cl.setCurrentChat(currentChat);
		cs.chatListView.add(R.layout.ac_msg);
		cl.getConversations();
		cl.setAdapter(new ChatAdapter(this, cs, cs.chatListId));
		cl.setOnItemClickListener();
		cl.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(android.widget.AdapterView parent, android.view.View view, int position, long id) {
				startActionMode(modeCallBack);
				view.setSelected(true);
				cs.chatListSelected.put(position,true);
				view.setBackgroundColor(context.getResources().getColor(R.color.lightSel));
				view.setAlpha(0.6f);
				return true;
			}
		});
		cl.setOnScrollListener();
		cl.postDelayed();
		cl.setScroll();
	}

	/**
	 * Creates the smile pager lazily, on first use.
	 */
	private void prepPager() {
		mSectionsPagerAdapter = new ChatSmileAdapter(getSupportFragmentManager(), context);
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		ce.setMViewPager(mViewPager);
	}
	
	public void showSmiles(View v) {
		if (null == mViewPager) {
			prepPager();
		}
		// switchView 4 is used while the pager is visible and 3 while it is hidden, so repeated
		// taps toggle the panel.
		if (mViewPager.getVisibility() == View.VISIBLE) {
			ce.switchView(4);
		} else
			ce.switchView(3);
	}

	/**
	 * Shows the section number stored in its arguments; without an argument bundle, getArguments
	 * returns null and onCreateView throws.
	 */
	public static class DummySectionFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";

		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.activity_chat_extra,
					container, false);
			TextView dummyTextView = (TextView) rootView
					.findViewById(R.id.section_label);
			dummyTextView.setText(Integer.toString(getArguments().getInt(
					ARG_SECTION_NUMBER)));
			return rootView;
		}
	}

	public void refreshPager() {
		// Needs the pager created by prepPager, that is, showSmiles must have run before.
		mViewPager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Disables the compose box, both buttons and the message list; enableLayouts reverses each
	 * step.
	 */
	private void blockLayouts() {
		EditText messageCompose = (EditText) findViewById(R.id.messageCompose);
		ImageView moreButton = (ImageView) findViewById(R.id.moreButton);
		ImageView sendMessageButton = (ImageView) findViewById(R.id.sendMessageButton);
		messageCompose.setEnabled(false);
		moreButton.setEnabled(false);
		sendMessageButton.setEnabled(false);
		cl.listView.setEnabled(false);
	}

	private void enableLayouts() {
		EditText messageCompose = (EditText) findViewById(R.id.messageCompose);
		ImageView moreButton = (ImageView) findViewById(R.id.moreButton);
		ImageView sendMessageButton = (ImageView) findViewById(R.id.sendMessageButton);
		messageCompose.setEnabled(true);
		moreButton.setEnabled(true);
		sendMessageButton.setEnabled(true);
		cl.listView.setEnabled(true);
	}

	/**
	 * Sets cs.contextMenu while the selection mode is active. On exit, each selected row gets back
	 * its color from chatListColor (0 gives light gray, anything else light blue) and full
	 * opacity.
	 */
	private ActionMode.Callback modeCallBack = new ActionMode.Callback() {
		@Override
		public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			cs.contextMenu = false;
			for (int i = 0; i < cs.chatListSelected.size(); i++) {
				int pos = cs.chatListSelected.keyAt(i);
				View row = cl.getViewByPosition(pos);
				row.setBackgroundColor(getResources().getColor(cs.chatListColor.get(pos) == 0 ? R.color.lightGraybg : R.color.lightBluebg));
				row.setAlpha(1f);
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
			cs.contextMenu = true;
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}
	};

	static ScheduledFuture<?> sendAsync = null;

	private void openRecorder() {
	}

	private void closeRecorder() {
	}

	public void record(View v) {
	}

	private void recordStop() {
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			Bundle extras = intent.getExtras();
			// if async, type 3
			if (extras.getInt("type") == 3) {
				int mst = extras.getInt("mst");
				String from = extras.getString("from");
				String froml = extras.getString("froml");
				switch (mst) {
				// message
				case 1:
					// Only plain text is trimmed; empty results are dropped, and location (6) and
					// contact (7) payloads are checked for emptiness without trimming.
					String msg = extras.getString("msg").trim();
					if (msg.length() > 0)
						chatRefresh(from, froml, mst, 0, msg);
					break;
				case 6:
					String loc = extras.getString("msg");
					if (loc.length() > 0)
						chatRefresh(from, froml, mst, 0, loc);
					break;
				case 7:
					String cont = extras.getString("msg");
					if (cont.length() > 0)
						chatRefresh(from, froml, mst, 0, cont);
					break;
				case 9:
					// Type 9 is always added to the list, then acknowledged by broadcasting mst 9
					// step 0 back to the network service with the sender and the message's _id.
					chatRefresh(from, froml, 9, 0, extras.getString("msg"));
					Intent ibr = new Intent("ChatServiceNetwork");
					ibr.putExtra("type", 2);
					ibr.putExtra("mst", 9);
					ibr.putExtra("step", 0);
					ibr.putExtra("_to", from);
					ibr.putExtra("_id", extras.getLong("_id"));
					sendBroadcast(ibr);
					break;
				// Message report, check & double check
				case 50:
					// Delivery reports find their row by message id; 1 shows one check and 2 shows
					// a double check. The report list is updated only when it already has an entry
					// at that position.
					int position = cs.chatListId.indexOf(extras.getLong("_id"));
					if (position < 0) break; // a message of another chat
					if(cs.chatListReport.size() > position) cs.chatListReport.set(position, extras.getInt("rep"));
					View child = cl.getViewByPosition(position);
					ImageView rep = (ImageView) child.findViewById(R.id.chatReport);
					if (extras.getInt("rep") == 1)
						rep.setImageDrawable(receiverContext.getResources().getDrawable(R.mipmap.ic_check1));
					else if (extras.getInt("rep") == 2)
						rep.setImageDrawable(receiverContext.getResources().getDrawable(R.mipmap.ic_check2));
					break;
				// typing
				case 60:
					// The numeric sender id is compared as a string with currentChat: 60 sets the
					// subtitle to "typing", 61 to "online".
					Long _from = extras.getLong("_from");
					if(_from.toString().equals(currentChat))
						getSupportActionBar().setSubtitle(R.string.typing);
					break;
				case 61:
					_from = extras.getLong("_from");
					if(_from.toString().equals(currentChat))
						getSupportActionBar().setSubtitle("online");
					break;
				}
			} else if (extras.getInt("type") == 1000) {
				// update adapter if something to add to smiles
				refreshPager();
			}
		}
	};

	/**
	 * user1 "0" marks the user's own outgoing messages, which are always added. Incoming ones are
	 * added only when they belong to the open chat, with lastMsgId as id and the current time in
	 * seconds.
	 */
	public void chatRefresh(String user2, String user1, Integer data1,
			Integer data2, String text) {
		if (currentChat.equals(user1) || user1.equals("0")) {
			cl.inputStruct(lastMsgId, user2, data1, data2, text,
					(int) (System.currentTimeMillis() / 1000));
			cl.refAdapter();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Restores the list's scroll position after a rotation or other configuration change.
		cl.setScroll();
	}

	@SuppressLint("HandlerLeak")
	Handler stopTyping = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				bcTyping(61);
			}
		}
	};

	// send typing
	private void bcTyping(int type) {
		// Status intents use type 2 with step 0, the same shape the receiver uses for its type 9
		// acknowledgement.
		Intent ibr = new Intent("ChatServiceNetwork");
		ibr.putExtra("type", 2);
		ibr.putExtra("mst", type);
		ibr.putExtra("step", 0);
		ibr.putExtra("_to", currentChat);
		ibr.putExtra("MsgLasInsId", lastMsgId);
		sendBroadcast(ibr);
	}

	private void changeStatus() {
		// Nothing is sent for unknown contacts; otherwise 60 is sent while text is present and 61
		// once the box is empty.
		if (!cl.contactExists)
			return;
		bcTyping(messageText.getText().length() > 0 ? 60:61);
	}

	Html.ImageGetter imageGetter = new Html.ImageGetter(){
		@Override
	public Drawable getDrawable(String source) {
		Drawable d = getResources().getDrawable(R.drawable.bar_contact);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
	};

	private void handleFail() {
	}

	/**
	 * Stores the outgoing message and dispatches it according to its type, returning the new row
	 * id.
	 */
	private Long sendMsg(Integer msg_type) {
		if (db == null) db = new DataBaseAdapter(context);
		db.open();
		String msg = "";
		Long tsLong = System.currentTimeMillis() / 1000;
		Intent intent = new Intent("ChatServiceNetwork");
		JSONObject msgjs = new JSONObject();
		switch (msg_type) {
		// Message
		case 1:
			msg = messageText.getText().toString();
			// Empty text inserts and sends nothing, but the recent-smile step below still runs.
			if (messageText.length() > 0) {
				messageText.setText("");
				lastMsgId = db.insertMessage(currentChat, "0", msg, 1, 0, 0L, wcg, 0L, tsLong);
				try {
					msgjs.put("cmd", "message");
					msgjs.put("type", 2);
					msgjs.put("mst", 1);
					msgjs.put("wcg", wcg);
					msgjs.put("_to", currentChat);
					msgjs.put("msg", msg);
					msgjs.put("msgid", lastMsgId);
					// The JSON time is in milliseconds, while tsLong and the database use seconds.
					msgjs.put("time", System.currentTimeMillis());
					msgjs.put("nick", pref.getString("NICK", ""));
					msgjs.put("phone", pref.getString("LOGIN", ""));
					msgjs.put("token", pref.getString("ID", ""));
					TCP.send(context, 1, String.valueOf(msgjs), tag);
					// Senders "0" and "0" mark the message as the user's own, so chatRefresh
					// always adds it.
					chatRefresh("0", "0", msg_type, 0, msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (EmojiEditTextNow.size() > 0) {
				db.addSmile(EmojiEditTextNow.get(0));
				refreshPager();
			}
			break;
		case 6:
			msg = currentMsg;
			// Location (6) and contact (7) messages take their payload from currentMsg and go to
			// the network service by broadcast instead of TCP.
			lastMsgId = db.insertMessage(currentChat, "0", msg, 6, 0, 0L, wcg, 0L, tsLong);
			intent.putExtra("type", 2);
			intent.putExtra("mst", 6);
			intent.putExtra("msg", msg);
			intent.putExtra("_id", lastMsgId);
			intent.putExtra("wcg", wcg);
			intent.putExtra("_to", currentChat);
			sendBroadcast(intent);
			chatRefresh("", "0", msg_type, 0, msg);
			break;
		case 7:
			msg = currentMsg;
			lastMsgId = db.insertMessage(currentChat, "0", msg, 7, 0, 0L, wcg, 0L, tsLong);
			intent.putExtra("type", 2);
			intent.putExtra("mst", 7);
			intent.putExtra("msg", msg);
			intent.putExtra("_id", lastMsgId);
			intent.putExtra("wcg", wcg);
			intent.putExtra("_to", currentChat);
			sendBroadcast(intent);
			chatRefresh("", "0", msg_type, 0, msg);
			break;
		// audio
		case 8:
			// The row is inserted while msg is still empty; "au" is only what is broadcast and
			// shown in the list.
			lastMsgId = db.insertMessage(currentChat, "0", msg, 8, 0, 0L, wcg, 0L, tsLong);
			msg = "au";
			intent.putExtra("type", 2);
			intent.putExtra("mst", 8);
			intent.putExtra("msg", msg);
			intent.putExtra("_id", lastMsgId);
			intent.putExtra("wcg", wcg);
			intent.putExtra("_to", currentChat);
			sendBroadcast(intent);
			chatRefresh("", "0", msg_type, 0, msg);
			break;
		case 9:
			msg = currentMsg;
			// Type 9 is only stored; it is neither broadcast nor added to the list.
			lastMsgId = db.insertMessage(currentChat, "0", msg, 9, 0, 0L, wcg, 0L, tsLong);
			break;
		}
		// msgjs gets more than three keys only in case 1, so only typed text is copied into the
		// offline queue.
		if (msg_type < 10 && msgjs.length() > 3) {
			// if sending real message - add it to the queue
			db.open();
			db.insertMessageOffline(lastMsgId, String.valueOf(msgjs), tsLong);
		}
		// update list to not empty
		if(wcg != 0) {
			// Puts the chat into the conversation list with status 2 for groups and 0 otherwise,
			// and sets that chat's group_counter to 1.
			db.updateConv_list(currentChat, msg, 0, wcg == 1 ? 2:0 , 0, tsLong);
			pref.edit().putInt("group_counter" + currentChat, 1).commit();
		}
		// Re-checks group expiry so the input bar hides if the group has lapsed.
		allowMsg();
		return lastMsgId;
	}

	// control when user tries to send a message
	public void sendMessage(View v) {
		if (messageText != null) {
			// Without a TCP connection a toast is shown and nothing is stored or queued.
			if (!TCP.isConnected()) {
				Toast.makeText(
						context,
						getResources().getString(R.string.noInternet),
						Toast.LENGTH_SHORT).show();
			} else
				sendMsg(1);
		}
	}

	private boolean finishOrNot() {
		// Returning false leaves unknown menu items to the default handling.
		return false;
	}

	/**
	 * Records the last menu choice: 0 for invite, 1 for leave.
	 */
	private int cmenu;
	private int wcg;
	LinearLayout linear_layout;
	public static EmojiEditText messageText;
	TextView wrec_time;
	private Boolean recording = false;
	private static Integer recCount = 0;
	public static MediaRecorder recorder;
	private static final ScheduledExecutorService existQueuePool = Executors
			.newScheduledThreadPool(1);

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(!pref.getBoolean("iswall", false) && wcg == 1) {
			// The invite menu is added only for group chats when the "iswall" preference is off.
			getMenuInflater().inflate(R.menu.menu_chat_invite, menu);
		}
		return true;
	}
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.groupInvite:
				// Add other user
				cmenu = 0;
				SharedPreferences.Editor editor = pref.edit();
				// GroupChat reads the group id from the "groupid" preference.
				editor.putString("groupid",String.valueOf(currentChat));
				editor.commit();
				startActivity(new Intent(getApplicationContext(), GroupChat.class));
				return true;
			case R.id.groupLeave:
				// Leave group chat
				cmenu = 1;
				leaveGroup();
				return true;
			default:
				return finishOrNot();
		}
	}

	/**
	 * Asks for confirmation and leaves the group chat
	 */
	private void leaveGroup() {
		// Leaving needs a connection. On "yes", and only for a chat id other than "0", the server
		// is told first, then the local group is deleted and the screen closes.
		if (!TCP.isConnected()) {
			Toast.makeText(context, getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.remgroup);
			alert.setMessage(R.string.grdel);
			alert.setPositiveButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if(!currentChat.equals("0")) {
								Utils.leaveGroup(context, currentChat);
								if (db == null)
									db = new DataBaseAdapter(context);
								db.open();
								db.delGroupChat(currentChat);
								finish();
							}
						}
					});

			alert.setNegativeButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});

			alert.show();
		}
	}
}
