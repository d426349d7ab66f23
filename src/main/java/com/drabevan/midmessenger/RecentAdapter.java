/*
 * Builds each row of the recent-conversation list. Row data comes from RecentActivity's static
 * maps, looked up by the chat id at the row's position. getView fills the avatar from
 * ImageStorage, the name, the last message or a typing indicator, a time stamp and the unread
 * count.
 */
package com.drabevan.midmessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.midmessenger.db.DataBaseAdapter;
import com.drabevan.midmessenger.util.ImageStorage;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecentAdapter extends ArrayAdapter<Long> {
	private final Context context;
	private final int rowResourceId;
	private static LruCache<Long, Bitmap> avatarCache;
	DataBaseAdapter db;
	ChatStruct cs;

	public RecentAdapter(Context context, int textViewResourceId, ArrayList<Long> objects, DataBaseAdapter db) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.rowResourceId = textViewResourceId;
		this.db = db;

		// The heap limit is converted to kilobytes and an eighth is used; with a 64 MB heap that
		// is 65536 / 8 = 8192 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);


		final int cacheSize = maxMemory / 8;


		// The cache is static and is replaced each time an adapter is constructed.
		avatarCache = new LruCache<Long, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Long key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
		cs = new ChatStruct();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		// A new row is inflated on each call and convertView is not reused.
		View rowView = inflater.inflate(rowResourceId, parent, false);

		ImageView chatAvatar = (ImageView)rowView.findViewById(R.id.chatAvatar);

		TextView textTop = (TextView)rowView.findViewById(R.id.textTop);
		TextView textBottom = (TextView)rowView.findViewById(R.id.textBottom);
		TextView textTime = (TextView)rowView.findViewById(R.id.textTime);
		TextView msgCount = (TextView)rowView.findViewById(R.id.msgCount);
		final Long user = RecentActivity.chatUserArr.get(position);

		// The avatar file is looked up by the chat id as a string; without it the layout's default
		// image stays.
		if(ImageStorage.checkifImageExists(String.valueOf(RecentActivity.chatUserArr.get(position)))) {

			File file = ImageStorage.getImage(String.valueOf(RecentActivity.chatUserArr.get(position)));
			String file_path = file.getAbsolutePath();
			if(file_path != null) {
				Bitmap b = BitmapFactory.decodeFile(file_path);
				chatAvatar.setImageBitmap(b);
			}
		}

		textTop.setText(RecentActivity.chatUserNamesArr.get(RecentActivity.chatUserArr.get(position)));
		// A nonzero typing flag replaces the last message with RecentActivity.typing in bold
		// italic blue; otherwise the last message is bold only when the unread count is above
		// zero.
		if(RecentActivity.chatTypingArr.get(RecentActivity.chatUserArr.get(position)) == 0){
			SpannableString spanString = new SpannableString(RecentActivity.chatMsgLastArr.get(RecentActivity.chatUserArr.get(position)));
			if(RecentActivity.chatMsgCountArr.get(RecentActivity.chatUserArr.get(position)) > 0){
				spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
			}
			textBottom.setText(spanString);
		} else {
			SpannableString spanString = new SpannableString(RecentActivity.typing);
			spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
			spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);
			textBottom.setText(spanString);
			textBottom.setTextColor(context.getResources().getColor(R.color.bg_blue));
		}

		// Emoticons are added to the text, keeping the spans set above.
		textBottom.setText(cs.getBracketSmiledText(context, textBottom.getText(),3));
		// Stored times are in seconds, so now is divided by 1000 for the comparison and the stored
		// value multiplied by 1000 for Date.
		Long tsLong = System.currentTimeMillis()/1000;
		long dv = RecentActivity.chatTimeArr.get(RecentActivity.chatUserArr.get(position))*1000L;
		Date df = new Date(dv);

		// Anything less than 86400 seconds old shows a time of day, otherwise a date; a stored
		// 950000 against now 1000000 differs by 50000 and shows the time.
		if((tsLong - RecentActivity.chatTimeArr.get(RecentActivity.chatUserArr.get(position))) < 60*60*24){
			java.text.DateFormat mediumDateFormat = android.text.format.DateFormat.getTimeFormat(context);
			textTime.setText(mediumDateFormat.format(df));
		} else {
			java.text.DateFormat mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
			textTime.setText(mediumDateFormat.format(df));
		}
		// A count of 0 hides the badge; other counts are shown as the number.
		if(RecentActivity.chatMsgCountArr.get(RecentActivity.chatUserArr.get(position)) == 0){
			msgCount.setVisibility(View.GONE);
		} else {
			msgCount.setText(String.valueOf(RecentActivity.chatMsgCountArr.get(RecentActivity.chatUserArr.get(position))));
		}

		return rowView;
	}

}
