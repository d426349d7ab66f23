/*
 * Turns each wall group id into a list row showing the group name, the last message, a time or
 * date, and a stored avatar when one exists. Rows do not use getItem; each field is looked up in
 * WallActivity's static arrays by the position's group id, so those arrays must be filled before
 * the list draws.
 */
package com.drabevan.midmessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drabevan.midmessenger.db.DataBaseAdapter;
import com.drabevan.midmessenger.ui.RoundedImageView;
import com.drabevan.midmessenger.util.ImageStorage;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WallAdapter extends ArrayAdapter<Long> {

	private final Context context;
	private final int rowResourceId;
	DataBaseAdapter db;
    ChatStruct cs;

    private static LruCache<Long, Bitmap> avatarCache;

	public WallAdapter(Context context, int textViewResourceId, ArrayList<Long> objects, DataBaseAdapter db) {

		super(context, textViewResourceId, objects);
		this.context = context;
		this.rowResourceId = textViewResourceId;
		this.db = db;

        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        avatarCache  = new LruCache<Long, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {

                return bitmap.getByteCount() / 1024;
            }
        };

        cs = new ChatStruct( );
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(rowResourceId, parent, false);
		RoundedImageView chatAvatar = (RoundedImageView) rowView.findViewById(R.id.chatAvatar);
		TextView textTop = (TextView) rowView.findViewById(R.id.textTop);
		TextView textBottom = (TextView) rowView.findViewById(R.id.textBottom);
		TextView textTime = (TextView) rowView.findViewById(R.id.textTime);

		Long id = WallActivity.chatUserArr.get(position);

		textTop.setText( WallActivity.chatUserNamesArr.get( WallActivity.chatUserArr.get(position) ));

        // When the group has no stored message, an empty string is used instead.
        textBottom.setText( cs.getBracketSmiledText(context, WallActivity.chatMsgLastArr.get(id, ""), 3) );

        // The current time in seconds, the same unit as the stored post times.
        Long tsLong = System.currentTimeMillis()/1000;

        long dv = WallActivity.chatTimeArr.get(WallActivity.chatUserArr.get(position))*1000L;
        Date df = new Date(dv);

        long timeDif = tsLong - WallActivity.chatTimeArr.get(WallActivity.chatUserArr.get(position));

        // A post less than 86400 seconds (one day) old shows only its time, and an older one shows
        // the date; for example, 3600 seconds ago shows a time and 90000 seconds ago shows a date.
        if( timeDif < 86400 ) {

            DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
            textTime.setText(dateFormat.format(df));
        } else {

            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
            textTime.setText(dateFormat.format(df));
        }

        // The avatar is loaded only when an image is stored under the group id; otherwise the
        // layout's own image stays.
        if( ImageStorage.checkifImageExists(String.valueOf(WallActivity.chatUserArr.get(position)))) {

            File file = ImageStorage.getImage( String.valueOf(WallActivity.chatUserArr.get(position)) );
            String path = file.getAbsolutePath();

            if (path != null) {

                Bitmap b = BitmapFactory.decodeFile(path);
                chatAvatar.setImageBitmap(b);
            }
        }

        return rowView;
	}
	


}
