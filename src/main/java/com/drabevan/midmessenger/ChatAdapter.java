package com.drabevan.midmessenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Draws one message row per id; everything else comes from the ChatStruct lists at the same
 * position.
 */
public class ChatAdapter extends ArrayAdapter<Long> {
	private final Context context;
	ChatStruct cs;
	SharedPreferences pref;

	/**
	 * ids gives the row count, and every ChatStruct list is read at the same position, so each
	 * must hold an entry for every id.
	 */
	public ChatAdapter(Context context, ChatStruct cs, List<Long> ids) {
		super(context, R.layout.ac_msg, ids);
		this.context = context;
		this.cs = cs;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, so no state is left over from a recycled row.
		View rowView = inflater.inflate(R.layout.ac_msg, parent, false);
		TextView chatUser = (TextView) rowView.findViewById(R.id.chatUser);
		TextView chatText = (TextView) rowView.findViewById(R.id.chatText);
		TextView chatTime = (TextView) rowView.findViewById(R.id.chatTime);
		ImageView chatReport = (ImageView) rowView.findViewById(R.id.chatReport);
		String user = cs.chatListUser.get(position);

		// Only the first row of a sender block names the sender; "0" is the own user.
		if (cs.chatListHead.get(position)) {
			chatUser.setText(user.equals("0") ? pref.getString("NICK", "") : pref.getString("nick" + user, user));
		} else {
			chatUser.setVisibility(View.GONE);
		}
		chatText.setText(cs.getBracketSmiledText(context, cs.chatList.get(position), 4));

		// Stored times are in seconds; within the last day only the clock time is shown.
		long time = cs.chatListTime.get(position);
		Date df = new Date(time * 1000);
		// For example, a message 86399 s old still shows the clock time, and one 86400 s old shows
		// the date.
		DateFormat format = System.currentTimeMillis() / 1000 - time < 60 * 60 * 24
				? android.text.format.DateFormat.getTimeFormat(context)
				: android.text.format.DateFormat.getMediumDateFormat(context);
		chatTime.setText(format.format(df));

		// Ticks only on own messages: 1 when the server has it, 2 when delivered.
		if (!user.equals("0")) {
			chatReport.setVisibility(View.GONE);
		} else if (cs.chatListReport.get(position) == 1) {
			chatReport.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_check1));
		} else if (cs.chatListReport.get(position) == 2) {
			chatReport.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_check2));
		}

		// Selected rows keep their mark only while the selection mode lasts.
		if (cs.contextMenu && cs.chatListSelected.get(position)) {
			rowView.setBackgroundColor(context.getResources().getColor(R.color.lightSel));
			// The other branch needs no alpha reset, because every row is newly inflated at full
			// alpha.
			rowView.setAlpha(0.6f);
		} else {
			// chatListColor picks the block colour: 0 is gray and any other value is blue.
			rowView.setBackgroundColor(context.getResources().getColor(cs.chatListColor.get(position) == 0 ? R.color.lightGraybg : R.color.lightBluebg));
		}
		return rowView;
	}
}
