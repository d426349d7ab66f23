/*
 * Plays short feedback chosen by the code t: 1 is a new message in another chat, 2 is sending, 3
 * is a new message in the open chat, and 5 is typing. The prefSt3 preference, on by default,
 * selects built-in sounds: a raw resource for 1 and beeps for 2 and 5. With prefSt3 off, codes 1
 * and 3 play user-chosen ringtone URIs through playSound and its single static MediaPlayer. Beeps
 * come from short-lived ToneGenerator instances that releaseLater frees on the main looper.
 */
package com.drabevan.midmessenger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.IOException;

public class Sound {

    /**
     * Holds the last ringtone player so the next playSound call can release it.
     */
    private static MediaPlayer mMediaPlayer;

    /**
     * The previous player is released first, so a new alert cuts off one still playing.
     */
    private static void playSound(Context context, Uri alert) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        // Errors such as an unreadable URI are swallowed, and the alert is simply silent.
        try {
            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // Plays on the alarm stream, and only when that stream's volume is above zero.
            // Otherwise the player keeps its data source but is never prepared or started.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    public static void play(Context context, int t) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Vibration depends only on the vibrate preference and t below 5. Codes 1, 2 and 3 vibrate
        // and typing does not, whatever the sound settings.
        if (pref.getBoolean("vibrate", false) && t < 5) {
            vibrate(context, 0);
        }
        if (pref.getBoolean("prefSt3", true)) {
            // The built-in set has no case 3, so a new message in the open chat makes no sound
            // here.
            switch (t) {
                case 1: {// new msg
                    // The resource is looked up by name at run time, not through R.
                    final int resID = context.getResources()
                            .getIdentifier("alleyesonme", "raw",
                                    context.getPackageName());
                    final MediaPlayer mediaPlayer = MediaPlayer.create(context, resID);
                    // Each call makes its own player, released when playback ends and separate
                    // from mMediaPlayer.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mediaPlayer.start();

                    break;
                }
                case 2: {// sending msg
                    final ToneGenerator toneG = new ToneGenerator(
                            AudioManager.STREAM_MUSIC, 300);
                    // The beep lasts 200 ms, and the generator is released after the same delay.
                    toneG.startTone(ToneGenerator.TONE_PROP_BEEP2, 200);
                    releaseLater(toneG, 200);
                    break;
                }
                case 5: {// typing
                    // The typing beep also needs prefSt2, which is on by default.
                    if (pref.getBoolean("prefSt2", true)) {
                        final ToneGenerator toneG = new ToneGenerator(
                                AudioManager.STREAM_MUSIC, 30);
                        toneG.startTone(ToneGenerator.TONE_PROP_BEEP2, 30);
                        releaseLater(toneG, 30);
                    }
                    break;
                }

            }

        } else {
            switch (t) {
                case 1: {// new msg in another chat
                    // Other chats use the ringtone stored in notification_sound1; the open chat,
                    // in case 3, uses notification_sound2.
                    final String alarms = pref.getString(
                            "notification_sound1", "default ringtone");
                    final Uri uri = Uri.parse(alarms);
                    playSound(context, uri);
                    break;
                }

                case 2: {// send msg
                    final ToneGenerator toneG = new ToneGenerator(
                            AudioManager.STREAM_MUSIC, 300);
                    toneG.startTone(ToneGenerator.TONE_PROP_BEEP2, 200);
                    releaseLater(toneG, 200);
                    break;
                }

                case 3: {// new msg in the open chat
                    final String alarms = pref.getString(
                            "notification_sound2", "default ringtone");
                    final Uri uri = Uri.parse(alarms);
                    playSound(context, uri);
                    break;
                }

                case 5: {// typing
                    if (pref.getBoolean("prefSt2", true)) {
                        final ToneGenerator toneG = new ToneGenerator(
                                AudioManager.STREAM_MUSIC, 30);
                        toneG.startTone(ToneGenerator.TONE_PROP_BEEP2, 30);
                        releaseLater(toneG, 30);
                    }
                    break;
                }

            }

        }
    }

    // frees the generator once its tone has played
    private static void releaseLater(final ToneGenerator toneG, int ms) {
        // Posts to the main looper, so it works from threads without a looper. The delay equals
        // the tone length, for example 200 ms for the send beep.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                toneG.release();
            }
        }, ms);
    }

    /**
     * Ignores t and always vibrates for 300 ms.
     */
    public static void vibrate(Context context, int t) {
        final Vibrator v = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(300);
    }

}
