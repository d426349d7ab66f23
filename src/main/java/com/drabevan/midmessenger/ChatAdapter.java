package com.drabevan.midmessenger;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

// SKELETON (compile placeholder): to be written for issue 4.
public class ChatAdapter extends ArrayAdapter<Long> {
	public ChatAdapter(Context context, ChatStruct cs, List<Long> ids) {
		super(context, R.layout.ac_msg, ids);
	}
}
