/*
 * Shows a list of wall groups in a pull-to-refresh list and opens the chosen group's messages.
 * Pulling down sends a getwall request, and the broadcast receiver, registered in onResume and
 * removed in onPause, handles the JSON reply. A successful reply is saved as the "wall"
 * preference, and updateListview then parses that preference into the static per-group arrays that
 * WallAdapter reads to draw each row. Tapping a row writes the chosen group into preferences and
 * requests getwallmsg; a successful reply opens ChatActivity. A long press offers delete or change
 * actions, chosen by the row's status.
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
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.drabevan.midmessenger.util.TCP;
import com.drabevan.midmessenger.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallActivity extends Fragment {

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";

    static final String TAG = "GCM Demo";

    public static String LOGIN = "";
    public static String PASS = "";
    public static String currentChatNotif = "";
    public static String currentChatNotifNow = "";
    public static Boolean trig = false;

    /**
     * Group ids in the order the wall lists them; a row's list position indexes this list, and the
     * LongSparseArrays below are keyed by those ids. WallAdapter reads these statics directly, so
     * they must be filled before the list draws.
     */
    public static ArrayList<Long> chatUserArr = new ArrayList<Long>();
    public static LongSparseArray<String> chatUserNamesArr = new LongSparseArray<String>();
    public static LongSparseArray<String> chatUserAvatarArr = new LongSparseArray<String>();
    public static LongSparseArray<String> chatMsgLastArr = new LongSparseArray<String>();
    public static LongSparseArray<Integer> chatMsgStatusArr = new LongSparseArray<Integer>();
    public static LongSparseArray<Integer> chatMsgCountArr = new LongSparseArray<Integer>();
    public static LongSparseArray<Integer> chatTypingArr = new LongSparseArray<Integer>();
    /**
     * Post time in seconds since the epoch; WallAdapter multiplies it by 1000 for Date and
     * subtracts it from the current time in seconds.
     */
    public static LongSparseArray<Long> chatTimeArr = new LongSparseArray<Long>();
    /**
     * Per-group limit taken from the wall entry's group_limit and saved to preferences when that
     * group is opened.
     */
    public static LongSparseArray<Long> chatTimeLimitArr = new LongSparseArray<Long>();
    public static LongSparseArray<Integer> chatContactID = new LongSparseArray<Integer>();

    public static String typing = "";

    public static Boolean animation = false;
    DataBaseAdapter db;
    public static NotificationManager mNotificationManager;
    public static Cursor c;
    public static View v = null;
    SharedPreferences pref;
    SwipeRefreshLayout mSwipeRefreshLayout;
    TextView mDisplay;
    AtomicInteger msgId = new AtomicInteger();
    String regid;
    private static Long currentChat;
    IntentFilter filter = new IntentFilter();
    ListView listView;
    Context context = getActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        filter.addAction("Async");
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Reacts only to extras with type 2, whose msg extra is a JSON object carrying cmd and
     * success; replies without both keys are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {

            Bundle bundle = intent.getExtras();

            if( bundle.getInt("type") == 2 ) {
                String msg = bundle.getString("msg");
                try {

                    JSONObject msgjs = new JSONObject(msg);

                    if( msgjs.has("cmd") && msgjs.has("success") ) {

                        if (msgjs.getString("cmd").equals("getwall")) {

                            // The spinner is stopped for every getwall reply, successful or not,
                            // so a failed refresh does not leave it spinning.
                            mSwipeRefreshLayout.setRefreshing(false);

                            if( msgjs.getString("success").equals("true") ) {

                                SharedPreferences.Editor editor = pref.edit();
                                // The data value is stored as text and parsed again by
                                // updateListview, so the list can be rebuilt from preferences
                                // without a new request.
                                editor.putString("wall", msgjs.getString("data").toString());
                                editor.apply();

                                updateListview(true);
                            }

                        } else if( msgjs.getString("cmd").equals("getwallmsg") ) {
                            if( msgjs.getString("success").equals("true") ) {

                                mSwipeRefreshLayout.setRefreshing(false);

                                // The chat screen is opened only after the server confirms; the
                                // group it shows was put in preferences by the row click.
                                startActivity(new Intent(getActivity(), ChatActivity.class));

                                C.log("OPEN GET WALL MSG");
                            }
                        }
                    }

                }
                catch (JSONException e) {
                    // A malformed reply also stops the spinner.
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_wall, container, false);

        v = rootView;

        // The field initialiser runs at construction, before the fragment has an activity, so the
        // usable context is taken here once the view is built.
        context = getActivity();

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                C.log("REFRESH");

                refreshWall();
            }
        });

        return rootView;
    }

    public void onResume() {

        super.onResume();
        filter.addAction("Async");

        // Passing C.BROADCAST as the permission means only senders holding that permission reach
        // the receiver.
        context.registerReceiver(receiver, filter, C.BROADCAST, null);

        C.log("Recent Resume");

        updateListview(true);
    }

    public void onPause() {

        super.onPause();
        context.unregisterReceiver( receiver );

        updateListview(true);

        try{
            getActivity().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            //expected
        }
    }

    public void onActivityCreated(Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

        updateListview(true);
    }

    private void refreshWall() {

        // The reply is handled by the receiver under cmd getwall.
        Utils.query(context, pref, "http://server.example:5223/getwall/", TAG);

    }

    /**
     * Rebuilds the wall list from the saved "wall" preference. chatUserArr is replaced on every
     * call, while the other arrays keep entries from earlier calls and are overwritten by id, so a
     * group that left the wall keeps its data but is no longer listed. The animate flag is not
     * read.
     */
    public void updateListview(Boolean animate) {

        DataBaseAdapter db = new DataBaseAdapter(getActivity());
        db.open();

        Cursor c = db.getConv_list();

        chatUserArr = new ArrayList<Long>();

        Long msgLast = 0L;

        // FETCH WALL ENTRIES AND AVATARS
        String wall = pref.getString("wall", "");

        // A wall string of ten characters or fewer, including the empty default when nothing was
        // saved, is not parsed, and the list is built empty.
        if( wall.length() > 10 ) {
            try {

                // JSON START
                JSONArray walljs = new JSONArray(wall);

                for (int i = 0; i < walljs.length(); i++) {
                    // an entry that lacks a field is left out; the others are still listed
                    try {

                        // Each array element is itself read as text and parsed again into an
                        // object.
                        JSONObject walljsobject = new JSONObject(walljs.getString(i));

                        // groupid arrives as text and is turned into the Long key; a value that is
                        // not a number throws NumberFormatException, which the JSONException
                        // handlers do not catch.
                        Long wallid = Long.valueOf(walljsobject.getString("groupid"));

                        chatUserNamesArr.put(wallid, walljsobject.getString("from"));
                        chatTimeLimitArr.put(wallid, walljsobject.getLong("group_limit"));
                        chatTimeArr.put(wallid, walljsobject.getLong("time"));
                        // msg is optional: optString gives an empty string when it is missing,
                        // while from, group_limit and time are required.
                        chatMsgLastArr.put(wallid, walljsobject.optString("msg"));
                        chatUserArr.add(wallid);

                        // An avatar request is made for each listed group, keyed by its id as
                        // text.
                        TCP.getAvatar("http://server.example:5223/getavatar/" + wallid, wallid + "");

                        C.log("FROM:" + walljsobject.getLong("time"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        listView = (ListView) v.findViewById(R.id.conversations);

        // The adapter is handed the very list just built, so its positions line up with
        // chatUserArr and with the click handler below.
        WallAdapter adapter = new WallAdapter(context, R.layout.activity_wall_row, chatUserArr, db);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {

                C.log("GET WALL " + String.valueOf(chatUserArr.get(position)));

                // With no connection nothing is saved and no request is sent; only a toast is
                // shown.
                if( TCP.isConnected() ) {

                    Toast.makeText(context, getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("currentName", chatUserNamesArr.get(chatUserArr.get(position)));
                    editor.putInt("wcg", 1);
                    editor.putString("currentChat", String.valueOf(chatUserArr.get(position)));
                    editor.putBoolean("iswall", true);
                    // The limit is stored under a key that includes the group id, e.g. group 42 is
                    // saved as group_limit42.
                    editor.putLong("group_limit" + String.valueOf(chatUserArr.get(position)), chatTimeLimitArr.get(chatUserArr.get(position)));
                    editor.putLong("MsgLasId", 0L);
                    // commit writes synchronously, so these values are in place before the
                    // getwallmsg request below is sent.
                    editor.commit();

                    Utils.query(context, pref, "http://server.example:5223/getwallmsg/" + String.valueOf(chatUserArr.get(position)) + "/", "getwallmsg");
                }
                else {

                    // SHOW ERROR MESSAGE
                    Toast.makeText(context, getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                }

            }

        });

        c.close();
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The status decides the menu: 0 or 1 gives open and delete (ids 0 and 2), 2 to 5 gives
        // change and delete group (ids 7 and 9), and any other value adds no items.
        int type = chatMsgStatusArr.get(chatUserArr.get(info.position));

        if( type == 0 || type == 1 ) {
            menu.setHeaderTitle(R.string.acactivity);
            // The row position is stored as the item's group id so onContextItemSelected can find
            // the group, e.g. a long press on row 3 gives getGroupId() 3 and chatUserArr.get(3).
            menu.add(info.position, 0, 0, R.string.openConv);
            menu.add(info.position, 2, 2, R.string.deleteConv);
        } else if( type > 1 && type < 6 ) {
            menu.setHeaderTitle(R.string.acactivity);
            menu.add(info.position, 7, 7, R.string.grachange);
            menu.add(info.position, 9, 9, R.string.gradel);
        }

    }

    /**
     * Acts on item ids 1, 2, 7 and 9; the open item, id 0, falls through, and true is returned for
     * every item, so no other handler receives it.
     */
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == 1)
            Toast.makeText(getActivity(), "shortcut", Toast.LENGTH_SHORT).show();

        if (item.getItemId() == 2) {

            DataBaseAdapter db = new DataBaseAdapter(getActivity());
            db.open();

            db.delConv_list(String.valueOf(chatUserArr.get(item.getGroupId())));

            db.close();

            // The list is rebuilt after the delete so the removed entry's row refreshes.
            updateListview(false);

        }

        if (item.getItemId() == 7) {

            SharedPreferences.Editor editor = pref.edit();
            // GroupChat is given the group through the groupid preference, so that preference is
            // committed before the activity starts.
            editor.putString("groupid", String.valueOf(chatUserArr.get(item.getGroupId())));
            editor.commit();

            Intent intent = new Intent(getActivity(), GroupChat.class);
            startActivity(intent);

        }

        if (item.getItemId() == 9) {

            DataBaseAdapter db = new DataBaseAdapter(getActivity());
            db.open();

            db.delGroupChat(String.valueOf(chatUserArr.get(item.getGroupId())));

            db.close();

            updateListview(false);
        }

        return true;
    }

    public void newConv(View v) {
        inviteFriend( );
    }

    public void inviteFriend( ) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Both picker flags are cleared before the contacts screen opens.
        editor.putBoolean("picker", false);
        editor.putBoolean("picker_mul", false);
        editor.commit();

        startActivity(new Intent(getActivity(), ContactsListFragment.class));
    }

    public void showHelp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
    }

    public void sendPush(View v) {
    }

}
