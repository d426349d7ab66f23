/*
 * Supplies six pages of smile grids to a ViewPager, each page a fragment built from its position.
 * Page 0 lists recent smiles read from the database, and pages 1 to 5 take fixed index ranges of
 * ChatSmiles.list. Tapping a cell passes its code to ChatActivity.addChar, and the backspace view
 * sends a delete key event to ChatActivity.messageText. A long press on backspace clears the
 * recent smiles and broadcasts a refresh. The context sits in a static field set by the
 * constructor, so fragments use whichever context the latest adapter was given.
 */
package com.drabevan.midmessenger;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.drabevan.midmessenger.db.DataBaseAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class ChatSmileAdapter extends FragmentPagerAdapter {
/**
 * Static so the static nested fragment can reach it; each new adapter overwrites it for all pages.
 */
static Context context;

public ChatSmileAdapter(FragmentManager fm,Context c) {
	super(fm);
	setContext(c);
}

private void setContext(Context c) {
   context=c;
}

@Override
public Fragment getItem(int position) {
   // Each call creates a fresh fragment carrying only its position.
   return ArrayListFragment.newInstance(position);
}

@Override
public int getCount() {
   // Matches the six titles in getPageTitle and the six cases in onCreateView.
   return 6;
}

@Override 
public CharSequence getPageTitle(int position) {
    Locale l = Locale.getDefault();
    switch (position) {
           case 0:
               return context.getString(R.string.chatT1).toUpperCase(l);
               
           case 1:
               return context.getString(R.string.chatT2).toUpperCase(l);
       
           case 2:
               return context.getString(R.string.chatT3).toUpperCase(l);
   
           case 3:
               return context.getString(R.string.chatT4).toUpperCase(l);
                   
           case 4:
               return context.getString(R.string.chatT5).toUpperCase(l);
               
           case 5:
               return context.getString(R.string.chatT6).toUpperCase(l);
               
       }
       // Reached only for a position outside 0 to 5.
       return null;
}

@Override
public int getItemPosition(Object object)
{
    // POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged, so
    // pages are rebuilt and the recent page reloads from the database.
    return POSITION_NONE;
}

public static class ArrayListFragment extends Fragment {
	int mNum;
	SmileGridAdapter customGridAdapter;
	GridView gridView;
	ArrayList<ClipData.Item> gridArray = new ArrayList<ClipData.Item>();
 		 
 	
	/** Create a new instance of ArrayListFragment, providing "num"
	 * as an argument. */
 	
	static ArrayListFragment newInstance(int num) {
	     ArrayListFragment f = new ArrayListFragment();
 		
	     // Supply num input as an argument.
	     Bundle args = new Bundle();
	     args.putInt("num", num);
	     f.setArguments(args);
	     return f;
    }
 			
 	/**
 	* When creating, retrieve this instance's number from its arguments.
 	 * */
 	@Override    
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
        // Without arguments the fragment falls back to page 1.
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;        
    }
 			
     /**
     * Builds the smile grid for this page; page 0 holds recent smiles.*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
           Bundle savedInstanceState) {
    	// The layout must contain both the backspace and smileGrid views, which are used below
    	// without null checks.
    	View v = inflater.inflate(R.layout.smile_grid, container, false);
    	ImageView bs = (ImageView)v.findViewById(R.id.backspace);
    	GridView gv = (GridView)v.findViewById(R.id.smileGrid);
    	
    	
    	final ArrayList<String> codes = new ArrayList<String>();
    	// Stays empty; it is passed to the grid adapter alongside codes.
    	ArrayList<Integer> data2 = new ArrayList<Integer>(); 
    	
    	switch (mNum) {
           case 0:
        	    DataBaseAdapter db = new DataBaseAdapter(context);
        	    db.open();
        	    // Recent smiles fill codes in the cursor's row order.
        	    Cursor c = db.getRecentSmiles();
        	    while(c.moveToNext()) {
        	      codes.add(c.getString(c.getColumnIndexOrThrow("code")));
        	    }
        	    c.close();
        	    
        	    break;
                   
           case 1:
                    // Ranges are half-open and contiguous: 0-188, 189-304, 305-534, 535-635, and
                    // 636 to the end, so each list entry appears on one page, e.g. index 305 lands
                    // on page 3.
                    for(int i=0;i < 189;i++) {
                   	 codes.add(ChatSmiles.list[i]);
                    }
                    break;
       
           case 2:
                    for(int i=189;i < 305;i++) {
                      	 codes.add(ChatSmiles.list[i]);
                       }
                    break;
   
           case 3:
                    for(int i=305;i < 535;i++) {
                     	 codes.add(ChatSmiles.list[i]);
                      }
                    break;
                   
           case 4:
            for(int i=535;i < 636;i++) {
             	 codes.add(ChatSmiles.list[i]);
              }
            break;

           case 5:
            for(int i=636;i < ChatSmiles.list.length;i++) {
                   	 codes.add(ChatSmiles.list[i]);
                    }
                    break;
        }
    	
       SmileGridAdapter sga = new SmileGridAdapter(context, R.layout.smile_grid_item, codes, data2);
       gv.setAdapter(sga);
  
       gv.setOnItemClickListener(new GridView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                   long arg3) {
               // The position maps straight into codes, since the grid shows that same list in
               // order.
               ChatActivity.addChar(codes.get(arg2));
                    Log.e("GridIcon","Clicked");
           }
       });
               
       bs.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
            // Each click dispatches a single ACTION_DOWN of KEYCODE_DEL, with no matching
            // ACTION_UP.
            ChatActivity.messageText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
           }
       });
       
       bs.setOnLongClickListener( new View.OnLongClickListener() {
           @Override
           public boolean onLongClick(View arg0) {
               DataBaseAdapter db = new DataBaseAdapter(context);
       	       db.open();
               db.cleanRecentSmiles();
               Toast.makeText(context, "Smiles removed from recent", Toast.LENGTH_SHORT).show();
               // Broadcasts type 1000 on the Async action ChatActivity listens to, so it
               // refreshes the recent page after the recent smiles are cleared.
               Intent intent = new Intent("Async");
      	       intent.putExtra("type", 1000);
      	       context.sendBroadcast(intent);
               // Returning false leaves the long press unconsumed, so the view's normal click
               // handling can still run afterwards.
               return false;
           }
       });
       return v;
    }
     
       @Override
       public void onActivityCreated(Bundle savedInstanceState) {
           super.onActivityCreated(savedInstanceState);
		}
    
    }
}
