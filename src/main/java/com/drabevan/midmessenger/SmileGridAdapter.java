package com.drabevan.midmessenger;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid of emoticon icons. data1 holds the names that select drawables; data2 is kept but not read
 * in getView.
 */
public class SmileGridAdapter extends ArrayAdapter<String> {
	int layoutResourceId;        

	Context context;
	ArrayList<String> data1 = new ArrayList<String>();
	ArrayList<Integer> data2 = new ArrayList<Integer>();

	public SmileGridAdapter(Context context, int layoutResourceId, ArrayList<String> data1, ArrayList<Integer> data2) {
		super(context, layoutResourceId, data1);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data1 = data1;
		this.data2 = data2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; a failed lookup clears the previous icon.
		View row = convertView;

		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		ImageView i = (ImageView) row.findViewById(R.id.smileIcon);
		try{
			// getIdentifier returns 0 when no drawable named emoji_ plus the name exists;
			// getDrawable(0) then throws and the catch logs it and clears the icon.
			int id = this.getContext().getResources().getIdentifier("emoji_"+data1.get(position), "drawable", this.getContext().getPackageName());

			i.setImageDrawable(context.getResources().getDrawable(id));
		} catch (Exception e){
			i.setImageDrawable(null);
			Log.d("jjjjj","absent: "+data1.get(position));		
		}

		return row;

	}
	static class RecordHolder
	{
		TextView txtTitle;
		ImageView imageItem;
	}
}
