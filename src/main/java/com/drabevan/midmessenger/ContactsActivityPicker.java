/*
 * Shows the stored contacts as a list so the user can tick group members. onCreate opens the
 * database adapter and calls prepareListView. prepareListView refills the shared static lists from
 * the contacts cursor and hands recordsData2 to ContactsActivityPickerAdapter, which reads names
 * and numbers from the other lists by row index.
 */
package com.drabevan.midmessenger;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drabevan.midmessenger.db.DataBaseAdapter;
import com.drabevan.midmessenger.util.Utils;

import java.util.ArrayList;

public class ContactsActivityPicker extends ActionBarActivity {

    private final static String TAG = "ContactsActivityPicker";
    DataBaseAdapter db;
    SharedPreferences pref;
    /**
     * These lists are static and read by index from the adapter, so recordsNumber, recordsName and
     * recordsData2 must stay the same length and in the same row order.
     */
    public static ArrayList<String> recordsNumber = new ArrayList<String>();
    public static ArrayList<String> recordsName = new ArrayList<String>();
    public static ArrayList<Integer> recordsData2 = new ArrayList<Integer>();
    public static ArrayList<String> recordsArr4 = new ArrayList<String>();
    public static ArrayList<String> recordsArr5 = new ArrayList<String>();
    ListView listView;
    ContactsActivityPickerAdapter adapter;
    Context context;
    IntentFilter filter = new IntentFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_picker);
        // Kept so prepareListView can pass it to the display-name lookup.
        context = this;
        filter.addAction("Async");
        db = new DataBaseAdapter(this);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        listView = (ListView) findViewById(R.id.listView);
        prepareListView();
    }

    private void prepareListView() {
        // The lists are static and outlive the activity, so they are emptied before each load;
        // otherwise reopening the picker would append duplicate rows.
        recordsNumber.clear();
        recordsName.clear();
        recordsData2.clear();
        recordsArr4.clear();
        recordsArr5.clear();
        // The database stays open only while the cursor is read.
        db.open();
        Cursor c = db.getContacts();
        C.log("count:" + c.getCount());
        while (c.moveToNext()) {
            String user1 = c.getString(c.getColumnIndexOrThrow("user1"));
            String data1 = c.getString(c.getColumnIndexOrThrow("data1"));
            Integer data2 = c.getInt(c.getColumnIndexOrThrow("data2"));
            // The stored data1 value is discarded and replaced by the name looked up for the
            // number with a plus added, e.g. user1 4412345 is looked up as +4412345.
            data1 = Utils.getContactDisplayNameByNumber("+" + user1, context);
            C.log(data1 + "AAA" + user1);
            recordsNumber.add(user1);
            recordsName.add(data1);
            recordsData2.add(data2);
        }
        c.close();
        db.close();
        // The adapter is backed by recordsData2 only, so its row count comes from that list while
        // the text shown comes from the other static lists at the same index.
        adapter = new ContactsActivityPickerAdapter(this, R.layout.contact_list_item_picker, recordsData2);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // Tapping a row only logs; selection is toggled by each row's checkbox.
                C.log("open dish");
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler; the view is ignored and the activity
     * closes.
     */
    public void finish(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
