/*
 * Network helpers: a connectivity check, an MD5 hex digest of a password, and a queue that runs
 * HTTP GET requests one at a time. query starts a request when none is in progress and otherwise
 * appends the URL and tag to two parallel queues. The worker thread caches a non-empty body in
 * preferences, then queryFinish broadcasts an "Async" intent and either starts the next queued
 * request or clears progress. The progress flag and queues are static state shared by query,
 * queryFinish and fatalError.
 */
package com.drabevan.midmessenger.util.cropimage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drabevan.midmessenger.C;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

public class HttpUtils {

	public static boolean isNetAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * BigInteger drops leading zero digits, so the hex string is left-padded to 32 characters; a
	 * digest starting with byte 0x0a would otherwise give 31. Returns null if MD5 is unavailable.
	 */
	public static String convertPassMd5(String pass) {
		String password = null;
		MessageDigest mdEnc;
		try {
			mdEnc = MessageDigest.getInstance("MD5");
			mdEnc.update(pass.getBytes(Charset.forName("UTF-8")));
			pass = new BigInteger(1, mdEnc.digest()).toString(16);
			while (pass.length() < 32) {
				pass = "0" + pass;
			}
			password = pass;
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return password;
	}

	/**
	 * queue and queueTag are kept in step: the same index holds a URL and its tag.
	 */
	private static LinkedList<String> queue = new LinkedList<String>();
	private static LinkedList<String> queueTag = new LinkedList<String>();
	private static LinkedList<String> queueIMG = null;
	private static boolean inQuery = false;
	private static boolean inQueryIMG = false;

	protected static void fatalError(String e) {
		inQuery = false;
		progress = false;
		C.log("Caught FatalError: " + e);
	}

	protected static void fatalErrorIMG(String e) {
		inQueryIMG = false;
		C.log("Caught FatalError: " + e);
	}
	

	public static void sendAsyncResponse(Context context, String res,
			Integer error, String tag) {
		Intent i = new Intent("Async");
		i.putExtra("tag", tag);
		i.putExtra("res", res);
		i.putExtra("error", error);
		context.sendBroadcast(i);
	}

	private static boolean progress = false;

	/**
	 * Synchronized with queryFinish, so a request is either started or queued, never both.
	 * progress is set after either branch.
	 */
	public static synchronized boolean query(Context c, SharedPreferences pref,
			String queryUrl, String queryTag) {
		if (!progress) {
			queryStart(c, pref, queryUrl, queryTag);
		} else {
			queue.add(queryUrl);
			queueTag.add(queryTag);
		}
		progress = true;
		return true;
	}

	/**
	 * Error is 0 on success and 500 on an IOException. An empty queue clears progress, so the next
	 * query call starts at once.
	 */
	public static synchronized boolean queryFinish(Context c, SharedPreferences pref,
			String queryUrl, String res, Integer error, String queryTag) {
		Intent i = new Intent("Async");
		i.putExtra("tag", queryTag);
		i.putExtra("res", res);
		i.putExtra("url", queryUrl);
		i.putExtra("error", error);
		c.sendBroadcast(i);
		String queryNew = queue.pollFirst();
		String queryTagNew = queueTag.pollFirst();
		if (queryNew == null || queryTagNew == null) {
			progress = false;
		} else {
			queryStart(c, pref, queryNew, queryTagNew);
		}
		return true;
	}

	/**
	 * Sets progress itself because queryFinish also calls it directly for queued requests.
	 */
	public static boolean queryStart(final Context c,
			final SharedPreferences pref, final String queryUrl, final String queryTag) {		
		progress = true;
		// Process in background thread

		Runnable runnable = new Runnable() {
			public void run() {
				C.log("QUERY:" + queryUrl);
				try {
					URL url = new URL(queryUrl);

					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					urlConnection.setConnectTimeout(4000);
					urlConnection.setReadTimeout(4000);
					try {
						InputStream in = new BufferedInputStream(
								urlConnection.getInputStream());
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(in));
						StringBuilder res = new StringBuilder();
						String line;

						while ((line = reader.readLine()) != null) {
							res.append(line);
						}

						C.log("RESPONSE:" + queryTag + ":" + res.toString());
						if (res.length() > 0) {
							SharedPreferences.Editor mEditor = pref.edit();
							// The body is cached under the tag, and the fetch time in seconds
							// under the tag plus "t".
							mEditor.putString(queryTag, res.toString());
							mEditor.putLong(queryTag + "t", System
									.currentTimeMillis() / 1000L);
							mEditor.commit();							

							if (queryTag.equals("dishes")) {

							} else if (queryTag.equals("new_order")) {

							} else if (queryTag.equals("new_detail")) {

							} else if (queryTag.equals("orders")) {

							} else if (queryTag.equals("order_details")) {

							}
						}
						queryFinish(c, pref, queryUrl, res.toString(), 0, queryTag);
					} finally {
						urlConnection.disconnect();
					}
				} catch (IOException e) {
					C.log("FATAL ERROR2:" + e.toString());
					queryFinish(c, pref, queryUrl, e.toString(), 500, queryTag);
					// On failure listeners get two broadcasts: queryFinish's with error 500 and
					// this one with error 1.
					sendAsyncResponse(c, e.toString(), 1, queryTag);
				}
			}
		};
		// starts the thread
		new Thread(runnable).start();

		return true;
	}

}
