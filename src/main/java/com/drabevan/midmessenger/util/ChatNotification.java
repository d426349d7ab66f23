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

    public static void push(Context context, SharedPreferences pref,
            DataBaseAdapter db, Long MsgLasInsId, String _from, String _froml,
            String _fromTypel, String _msg, int _wcg, int _msti) {
        // _wcg == 1 : group chat
        Boolean updateFrontEnd = false;
        Boolean pushNotification = false;
        String currentChat = pref.getString("currentChatNotify", "-1");
        int uclt = 1;
        //_msti=6 = chisadr
        //_msti = 30-39 = sys msgs

        if (_msti > 0 && _msti < 20) {
            updateFrontEnd = true;
            pushNotification = true;
            switch (_msti) {
                case 6: {
                    _msg = context.getResources().getString(R.string.chsaddr);
                    break;
                }
            }
            if (currentChat.equals(_fromTypel)) {// in chatScreen
                Sound.Play(context, 3);
                pushNotification = false;
            } else {
                Sound.Play(context, 1);
            }

        }
        if (_wcg == 1) {// group
            uclt = 3;
            if (pref.getString(String.valueOf(_fromTypel), "").equals("")) {
                uclt = 4;
                //this user has left the group
            }
        }

        if (_msti >= 30 && _msti < 40) {// sys msgs
            updateFrontEnd = false;
            pushNotification = false;
            if (_msti == 30) {
                updateFrontEnd = true;
                pushNotification = true;
            }
            if (currentChat.equals(_fromTypel)) {// in chatScreen
                pushNotification = false;
            }
        }
        if (_msti >= 100) {
            updateFrontEnd = false;
            pushNotification = false;
        }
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
                group_name = pref.getString("n" + _fromTypel, context
                        .getResources().getString(R.string.noname));
            }
        }

        if (updateFrontEnd) {
            db.open();
            Integer count = -1;
            if (currentChat.equals(_fromTypel)) {

            } else {
                MainActivity.currentChatNotif = _from;
                MainActivity.chatMsgStatusArr.put(Long.valueOf(_fromTypel), 1);
                count = 0;
                Cursor c2 = db.getMessageCount(_fromTypel);
                if (c2.moveToNext()) {
                    count = c2.getInt(c2.getColumnIndexOrThrow("msgcount"));
                }
                c2.close();
                count += 1;
            }
            //count=-1 dont update it
            db.updateConv_list(_fromTypel, _msg, 0, uclt, count,
                    System.currentTimeMillis() / 1000);
            db.close();
            Intent i = new Intent("Async");
            i.putExtra("type", 3);
            i.putExtra("mst", _msti);
            i.putExtra("MsgLasInsId", MsgLasInsId);
            i.putExtra("from", _from);
            i.putExtra("froml", _fromTypel);
            i.putExtra("msg", _msg);
            context.sendBroadcast(i);
        }
        if (pushNotification) {
            String s;
            if (_wcg == 1) {// group
                s = name + "@" + group_name;
            } else {
                s = name;
            }
            if (MainActivity.mNotificationManager != null) {
                MainActivity.mNotificationManager.cancelAll();
                MainActivity.mNotificationManager = null;
            }

            MainActivity.mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent it1 = new Intent(context, ChatNotificationReceiver.class);
            it1.putExtra("ChatActivity", "1");
            it1.putExtra("user1", _fromTypel);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    it1, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context)
                    .setSmallIcon(R.drawable.smallicon2)// notification icon
                    .setLargeIcon(
                            BitmapFactory.decodeResource(
                                    context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(s)// Set the title
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(_msg))
                    .setContentText(_msg);// the message to display.

            if (pref.getBoolean("preview", true)) {
                mBuilder.setTicker(_msg);
            }
            if (pref.getBoolean("wakelock", false)) {
            }
            if (pref.getBoolean("popup", false)) {
                mBuilder.setFullScreenIntent(contentIntent, true);
            }
            mBuilder.setLights(
                    Color.parseColor(pref.getString("ledcolor", "#ffffff")),
                    5000, 5000);

            mBuilder.setContentIntent(contentIntent);
            MainActivity.mNotificationManager.notify(notifCounter, mBuilder.build());
        }
    }
}
