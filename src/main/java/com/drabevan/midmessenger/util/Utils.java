/*
 * Helpers for a messenger client: Android version checks, display text for durations and
 * timestamps, phone-number normalization and contact-name lookup through the device contacts
 * provider. The group and contact-sync methods build JSON commands that carry the stored login
 * ("LOGIN") and token ("ID") from default shared preferences and hand them to TCP.send. The group
 * commands are also saved through DataBaseAdapter.insertMessageOffline under the numeric group id.
 * query fetches a URL on a background thread, stores wall messages for the "getwallmsg" tag, and
 * reports the raw body to listeners as an "Async" broadcast through sendBroadcast. Results of the
 * threaded methods arrive only through those sends and broadcasts, never as return values.
 */
package com.drabevan.midmessenger.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.drabevan.midmessenger.C;
import com.drabevan.midmessenger.R;
import com.drabevan.midmessenger.db.DataBaseAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	private static String tag = "Utils";
	/**
	 * Shared across the app; syncContact empties it each time it runs.
	 */
	public static LongSparseArray<String> chatContactID = new LongSparseArray<String>();
	static JSONArray contactListjs = new JSONArray();

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	/**
	 * Takes a duration in seconds and picks the largest unit it strictly exceeds, so exactly 3600
	 * falls to minutes as "60". The division is on long values and truncates, e.g. 7200 gives "2"
	 * plus the hours string and 172799 gives "1" plus the days string. time must not be null.
	 */
	public static String formatDuration(Long time, Context context) {
		String description = "";
		Long temp = time;
		if (temp > 86400) {
			temp = (long) Math.round(temp / 86400);
			description = temp.toString() + " "
					+ context.getResources().getString(R.string.days);
		} else if (temp > 3600) {
			temp = (long) Math.round(temp / 3600);
			description = temp.toString() + " "
					+ context.getResources().getString(R.string.hours);
		} else if (temp > 60) {
			temp = (long) Math.round(temp / 60);
			description = temp.toString() + " "
					+ context.getResources().getString(R.string.min);
		} else {
			description = temp.toString() + " "
					+ context.getResources().getString(R.string.s);
		}
		return description;
	}


	/**
	 * Returns the display name of the first contact whose number matches, or "" when the lookup
	 * yields no rows or no cursor.
	 */
	public static String getContactDisplayNameByNumber(String number,
			Context context) {
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String name = "";

		Cursor contactLookup = context.getContentResolver().query(uri,
				new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME }, null, null,
				null);

		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup.getString(contactLookup
						.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} finally {
			// The cursor is closed in finally so it is released even if reading the name throws.
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		return name;
	}

	/**
	 * time is in epoch milliseconds. Anything less than 24 hours before now, including future
	 * times, is shown with the locale's time format, and older values with its medium date format.
	 * A value of 0 overrides both with the "never" string.
	 */
	public static String date(Long time, Context context) {
		Long tsLong = System.currentTimeMillis();
		Date df = new Date(time);
		String res = "";
	    if((tsLong - time) < 86400000) {
	    	 DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	         res = timeFormat.format(df);
	    } else {
	    	 DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
	    	 res = dateFormat.format(df);
	    }
	    if (time.equals(0L)) {
			res = context.getResources().getString(R.string.never);
		}
		return res;
	}
	
	/**
	 * Keeps digits only, then drops a leading "00" international prefix, e.g. "0044 20-7" becomes
	 * "44207". A null phone throws.
	 */
	public static String normalizeNumber(String phone) {
		phone =  phone.replaceAll("[^\\d]", "");
		if (phone.startsWith("00")) {
			phone = phone.substring(2);
		}
		if (phone.startsWith("+")) {
			phone = phone.substring(1);
		}		
		return phone;
	}
	

	public static void syncContact(final Context context) {
		// This local array shadows the static field of the same name, so each sync starts from an
		// empty list.
		final JSONArray contactListjs = new JSONArray();
		// Cleared on the calling thread, before the worker starts.
		Utils.chatContactID.clear();
		Thread thread = new Thread() {
			public void run() {
				Log.i("CONTACT_sync", "STARTED");
				// 1 save all contacts from mobile to JSObject
				ContentResolver resolver = context.getContentResolver();
				Cursor cursor = resolver.query(
						ContactsContract.Contacts.CONTENT_URI, null, null, null,
						null);
				ArrayList<String> alContacts = new ArrayList<String>();
				ArrayList<String> idsContacts = new ArrayList<String>();
				// Each contact flagged as having a phone number gets its own phone query, and only
				// the first number row is used. Numbers are not de-duplicated, so two contacts
				// sharing a number add it twice.
				if (cursor.moveToFirst()) {
					do {
						String id = cursor.getString(cursor
								.getColumnIndex(ContactsContract.Contacts._ID));

						if (Integer
								.parseInt(cursor.getString(cursor
										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
							Cursor pCur = resolver.query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = ?", new String[] { id }, null);
							if (pCur.moveToNext()) {
								String contactNumber = pCur
										.getString(pCur
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

								contactNumber = normalizeNumber(contactNumber);

								alContacts.add(contactNumber);
								idsContacts.add(contactNumber);
								// Numbers that normalize to "" are left out of the payload.
								if (!contactNumber.equals("")) {
									contactListjs.put(contactNumber);
								}

								
							}
							pCur.close();
						}

					} while (cursor.moveToNext());
				}
				cursor.close();

				// Called before the command is sent.
				TCP.isTCPRunning(context);

				JSONObject msg = new JSONObject();
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);
				try {
					msg.put("cmd", "synccontacts");
					msg.put("phone", pref.getString("LOGIN", ""));
					msg.put("token", pref.getString("ID", ""));
					msg.put("time", System.currentTimeMillis());
					msg.put("data", contactListjs);
					msg.put("key", "YOUR_API_KEY");
					TCP.send(context, 1, String.valueOf(msg), tag);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
		thread.start();

	}

	/**
	 * The admin list holds only the own login. The user list starts with the own login and then
	 * one entry per "pid" row the database holds for the group. Name and sender both come from the
	 * "n"+groupid preference, falling back to the no-name string.
	 */
	public static void createGroup(Context context, String groupid,
			boolean[] ch) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			// create local data
			DataBaseAdapter db = new DataBaseAdapter(context);
			db.open();

			JSONArray jsusers = new JSONArray();
			JSONArray jsadmins = new JSONArray();
			jsadmins.put(pref.getString("LOGIN", ""));

			int i = 0;
			Cursor c = db.getGroupChatUsers(groupid);
			// get users

			jsusers.put(pref.getString("LOGIN", ""));
			while (c.moveToNext()) {
				i++;
				jsusers.put(String.valueOf(c.getLong(c
						.getColumnIndexOrThrow("pid"))));
			}
			c.close();

			// fetch data
			JSONObject msgjs = new JSONObject();
			msgjs.put("cmd", "creategroup");
			msgjs.put("groupid", groupid);
			msgjs.put("from", pref.getString("n"+groupid, context
					.getResources().getString(R.string.noname)));
			msgjs.put("name", pref.getString("n"+groupid, context
					.getResources().getString(R.string.noname)));
			msgjs.put("admin", pref.getString("LOGIN", "")); // group admin's ID.
			msgjs.put("nick", pref.getString("NICK", ""));
			msgjs.put("tempid", String.valueOf(groupid));
			msgjs.put("userlist", jsusers);
			msgjs.put("adminlist", jsadmins);
			msgjs.put("group_limit", pref.getString("group_limit", ""));
			msgjs.put("group_type", pref.getString("group_type", ""));
			msgjs.put("group_vis", pref.getString("group_vis"+groupid, "0"));
			msgjs.put("time", System.currentTimeMillis());
			msgjs.put("phone", pref.getString("LOGIN", ""));
			msgjs.put("token", pref.getString("ID", ""));
			TCP.send(context, 1, String.valueOf(msgjs), tag);

			// Stored timestamp is in seconds, unlike the millisecond "time" inside the message.
			// Long.valueOf throws NumberFormatException if groupid is not numeric.
			Long tsLong = System.currentTimeMillis() / 1000;
			
			// save in Local DB:
			db.insertMessageOffline(Long.valueOf(groupid), String.valueOf(msgjs),
					tsLong);
			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a "leavegroup" command with the same login and token fields, then records it offline
	 * like createGroup does.
	 */
	public static void leaveGroup(Context context, String groupid) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			DataBaseAdapter db = new DataBaseAdapter(context);
			db.open();			
			JSONObject msgjs = new JSONObject();
			msgjs.put("cmd", "leavegroup");
			msgjs.put("groupid", groupid); 
			msgjs.put("time", System.currentTimeMillis());
			msgjs.put("phone", pref.getString("LOGIN", ""));
			msgjs.put("token", pref.getString("ID", ""));
			TCP.send(context, 1, String.valueOf(msgjs), tag);

			Long tsLong = System.currentTimeMillis() / 1000;
			// save in Local DB:
			db.insertMessageOffline(Long.valueOf(groupid), String.valueOf(msgjs),
					tsLong);
			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns true at once. The response is delivered later through sendBroadcast with queryTag as
	 * the tag.
	 */
	public static boolean query(final Context context, final SharedPreferences pref,
			final String queryUrl, final String queryTag) {
		Runnable runnable = new Runnable() {
			public void run() {
				// Spaces are stripped from the URL before the key is appended.
				String fullUrl = queryUrl.replace(" ", "") + "YOUR_API_KEY";
				try {
					URL url = new URL(fullUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					// Connect and read each give up after 4 seconds and end in the IOException
					// handler below.
					urlConnection.setConnectTimeout(4000);
					urlConnection.setReadTimeout(4000);
					try {
						InputStream in = new BufferedInputStream(
								urlConnection.getInputStream());
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(in));
						StringBuilder res = new StringBuilder();
						String line;

						// Lines are concatenated without separators, so the body ends up as one
						// line.
						while ((line = reader.readLine()) != null) {
							res.append(line);
						}

						C.log("HTTP RESPONSE:" + res.toString());
						// Bodies of five characters or fewer are neither parsed nor broadcast.
						if (res.length() > 5) {
							if (queryTag.equals("getwallmsg")) {
								try {
									JSONObject msgjsobj = new JSONObject(
											res.toString());
									DataBaseAdapter db = new DataBaseAdapter(
											context);
									db.open();
									JSONArray msgjsarr = msgjsobj
											.getJSONArray("data");
									for (int i = 0; i < msgjsarr.length(); i++) {
										// a message that lacks a field is skipped; the rest are stored
										try {
											JSONObject msgjs = msgjsarr
													.getJSONObject(i);
											// Each wall message is stored with the fixed values 0
											// and 1 in the positions shown, its server time, and
											// the receive time in seconds.
											db.insertMessage(
													msgjs.getString("groupid"),
													msgjs.getString("from"),
													msgjs.getString("msg"),
													msgjs.getInt("mst"), 0,
													msgjs.getLong("msgid"), 1,
													msgjs.getLong("time"), System.currentTimeMillis() / 1000);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							pref.edit();
							sendBroadcast(context, 2, res.toString(), queryTag);
						}
					} finally {
						urlConnection.disconnect();
					}
				} catch (IOException e) {
					C.log("FATAL ERROR2");
					fatalError(e.toString());
					e.printStackTrace();
				}
			}
		};
		// starts the thread
		new Thread(runnable).start();

		return true;
	}

	private static boolean inQuery = false;

	protected static void fatalError(String e) {
		inQuery = false;
		C.log("Caught FatalError: " + e);
	}

	/**
	 * Broadcasts the action "Async" with tag and msg extras; the "type" extra is set to 2.
	 */
	public static void sendBroadcast(Context context, int type, String msg,
			String tag) {
		Intent i = new Intent("Async");
		i.putExtra("tag", tag);
		i.putExtra("msg", msg);
		i.putExtra("type", 2);
		context.sendBroadcast(i);
	}

}
