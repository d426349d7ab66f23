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
 * Grid of emoticon icons. codes holds the names that select drawables; data2 is kept but not read
 * in getView.
 */
public class SmileGridAdapter extends ArrayAdapter<String> {
	int layoutResourceId;        

	Context context;
	ArrayList<String> codes = new ArrayList<String>();
	ArrayList<Integer> data2 = new ArrayList<Integer>();

	public SmileGridAdapter(Context context, int layoutResourceId, ArrayList<String> codes, ArrayList<Integer> data2) {
		super(context, layoutResourceId, codes);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.codes = codes;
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
		ImageView icon = (ImageView) row.findViewById(R.id.smileIcon);
		try{
			// getIdentifier returns 0 when no drawable named emoji_ plus the name exists;
			// getDrawable(0) then throws and the catch logs it and clears the icon.
			int id = this.getContext().getResources().getIdentifier("emoji_"+codes.get(position), "drawable", this.getContext().getPackageName());

			icon.setImageDrawable(context.getResources().getDrawable(id));
		} catch (Exception e){
			icon.setImageDrawable(null);
			Log.d("jjjjj","absent: "+codes.get(position));		
		}

		return row;

	}
	static class RecordHolder
	{
		TextView txtTitle;
		ImageView imageItem;
	}
}
