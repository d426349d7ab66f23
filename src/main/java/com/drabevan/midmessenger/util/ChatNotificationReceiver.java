package com.drabevan.midmessenger.util;

import android.app.Activity;

// SKELETON (compile placeholder): to be written for issue 5.
public class ChatNotificationReceiver extends Activity {
}
