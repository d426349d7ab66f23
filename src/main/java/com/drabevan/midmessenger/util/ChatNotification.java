/*
 * Routes one incoming message to the conversation list and to the notification bar. push first
 * sets two flags from the status code _mst and from whether the message's conversation is the one
 * open on screen. It then resolves a display name for the sender. If the flags allow, it updates
 * the conversation row in the database and broadcasts an "Async" intent. Last, it posts a system
 * notification that opens the chat when tapped.
 */
package com.drabevan.midmessenger.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.drabevan.midmessenger.C;
import com.drabevan.midmessenger.MainActivity;
import com.drabevan.midmessenger.R;
import com.drabevan.midmessenger.db.DataBaseAdapter;

public class ChatNotification {

    private static String tag = "ChatNotification";
    private static int notifCounter = 0;

    /**
     * Both flags start false. So _mst values of 0 or below, 20 to 29 and 40 to 99 end with no
     * update, no sound and no notification.
     */
    public static void push(Context context, SharedPreferences pref,
            DataBaseAdapter db, Long msgId, String _from, String _froml,
            String _conv, String _msg, int _wcg, int _mst) {
        // _wcg == 1 : group chat
        Boolean updateFrontEnd = false;
        Boolean pushNotification = false;
        // The stored id of the conversation on screen, "-1" by default. Comparing it with _conv
        // decides the sound, whether a notification is suppressed, and whether the unread count
        // changes.
        String currentChat = pref.getString("currentChatNotify", "-1");
        // 1 marks a one-to-one chat. 3 marks a group the user still belongs to, and 4 a group with
        // no stored entry under its conversation id.
        int listType = 1;
        //_mst=6 = chisadr
        //_mst = 30-39 = sys msgs

        if (_mst > 0 && _mst < 20) {
            updateFrontEnd = true;
            pushNotification = true;
            // Only code 6 changes the text, which becomes a localized string resource; every other
            // code keeps _msg as received.
            switch (_mst) {
                case 6: {
                    _msg = context.getResources().getString(R.string.chsaddr);
                    break;
                }
            }
            // In the open chat the message is already visible, so sound 3 plays and no
            // notification is posted. Any other chat gets sound 1 and a notification.
            if (currentChat.equals(_conv)) {// in chatScreen
                Sound.play(context, 3);
                pushNotification = false;
            } else {
                Sound.play(context, 1);
            }

        }
        if (_wcg == 1) {// group
            listType = 3;
            if (pref.getString(_conv, "").equals("")) {
                listType = 4;
                //this user has left the group
            }
        }

        // System codes 30 to 39 play no sound. Only 30 updates the list and notifies, and even 30
        // posts nothing while its chat is open.
        if (_mst >= 30 && _mst < 40) {// sys msgs
            updateFrontEnd = false;
            pushNotification = false;
            if (_mst == 30) {
                updateFrontEnd = true;
                pushNotification = true;
            }
            if (currentChat.equals(_conv)) {// in chatScreen
                pushNotification = false;
            }
        }
        // Codes of 100 or more are neither stored nor shown.
        if (_mst >= 100) {
            updateFrontEnd = false;
            pushNotification = false;
        }
        // The sender label is the stored nick, then the contact name for "+" plus _from, then the
        // bare "+" number. For example, _from 4912345 with no nick and no contact shows +4912345.
        String name = pref.getString("nick" + _from, "");
        String group_name = "";
        C.log(name + "AAA" + _from);
        if (pushNotification || updateFrontEnd) {
            if (name.length() == 0) {
                name = Utils.getContactDisplayNameByNumber("+" + _from,
                        context);
            }
            if (name.length() < 1) {
                name = "+" + _from;
            }
            if (_wcg == 1) {
                // The group title is read from "n" plus the conversation id; if none is stored,
                // the noname string is used.
                group_name = pref.getString("n" + _conv, context
                        .getResources().getString(R.string.noname));
            }
        }

        if (updateFrontEnd) {
            db.open();
            // The count stays -1 while the chat is open, which updateConv_list takes as leaving
            // the unread count alone.
            Integer count = -1;
            if (currentChat.equals(_conv)) {

            } else {
                // This writes MainActivity's shared static state, marking the conversation as
                // having new messages. The unread count is the stored msgcount plus one: 2 stored
                // gives 3, and an empty cursor gives 1.
                MainActivity.currentChatNotif = _from;
                MainActivity.chatMsgStatusArr.put(Long.valueOf(_conv), 1);
                count = 0;
                Cursor c = db.getMessageCount(_conv);
                if (c.moveToNext()) {
                    count = c.getInt(c.getColumnIndexOrThrow("msgcount"));
                }
                c.close();
                count += 1;
            }
            //count=-1 dont update it
            db.updateConv_list(_conv, _msg, 0, listType, count,
                    System.currentTimeMillis() / 1000);
            db.close();
            // Listening screens get type 3 with the message id and text. The froml extra holds the
            // conversation id, not _froml.
            Intent i = new Intent("Async");
            i.putExtra("type", 3);
            i.putExtra("mst", _mst);
            i.putExtra("MsgLasInsId", msgId);
            i.putExtra("from", _from);
            i.putExtra("froml", _conv);
            i.putExtra("msg", _msg);
            context.sendBroadcast(i);
        }
        if (pushNotification) {
            String s;
            if (_wcg == 1) {// group
                // Group notifications are titled sender@group, for example Ann@Team.
                s = name + "@" + group_name;
            } else {
                s = name;
            }
            // Every notification already posted is cleared, and the manager is fetched again into
            // MainActivity's static field.
            if (MainActivity.mNotificationManager != null) {
                MainActivity.mNotificationManager.cancelAll();
                MainActivity.mNotificationManager = null;
            }

            MainActivity.mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // A tap targets ChatNotificationReceiver with the conversation id in user1. Request
            // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
            // each time.
            Intent intent = new Intent(context, ChatNotificationReceiver.class);
            intent.putExtra("ChatActivity", "1");
            intent.putExtra("user1", _conv);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context)
                    .setSmallIcon(R.drawable.smallicon2)// notification icon
                    .setLargeIcon(
                            BitmapFactory.decodeResource(
                                    context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(s)// Set the title
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(_msg))
                    .setContentText(_msg);// the message to display.

            // The ticker text appears only if the preview preference is on, which it is by
            // default. The popup preference adds a full-screen intent.
            if (pref.getBoolean("preview", true)) {
                mBuilder.setTicker(_msg);
            }
            if (pref.getBoolean("wakelock", false)) {
            }
            if (pref.getBoolean("popup", false)) {
                mBuilder.setFullScreenIntent(contentIntent, true);
            }
            // The LED uses the stored colour, white by default, and blinks 5000 ms on and 5000 ms
            // off. Color.parseColor throws IllegalArgumentException on a string it cannot read.
            mBuilder.setLights(
                    Color.parseColor(pref.getString("ledcolor", "#ffffff")),
                    5000, 5000);

            mBuilder.setContentIntent(contentIntent);
            // notifCounter never changes in this class, so every message is posted under id 0.
            MainActivity.mNotificationManager.notify(notifCounter, mBuilder.build());
        }
    }
}
