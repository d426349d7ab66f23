package com.drabevan.midmessenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drabevan.midmessenger.db.DataBaseAdapter;

/**
 * Fills the shared ChatStruct lists from the database and handles row clicks, scrolling and
 * delayed list updates for one chat.
 */
public class ChatListView {
	
	   Context context;
	   SharedPreferences pref;
	   Boolean updateListview = false;
	   Boolean scrollDown=true;
	   Boolean contactExists=false;
	   Boolean headToggle = true;
	   Integer scrollPrev = 0;
	   Long lastMsgId = 0L;
	   String user2_prev = "";
	   String currentChat="";

	   
	   /**
	    * 2 and 1 pick which updateConv_list call runs in getConversations. Any other value only
	    * loads messages.
	    */
	   int wcg = 0;
	   
	   ListView listView;
	   
	   DataBaseAdapter db;
	   ChatStruct cs;
	   ChatAdapter adapter;
	
	public ChatListView(Context context, SharedPreferences pref, ListView listView, ChatStruct struct, int wcg) {
		this.context = context;
		this.pref=pref;
		this.listView=listView;
		this.cs=struct;
		this.wcg=wcg;
		
		db = new DataBaseAdapter(context);
	}
	
	public ListView getListView() {
	return listView;
	}
	
	public void setAdapter(ChatAdapter adapter) {
	this.adapter=adapter;
		listView.setAdapter(adapter);
	}
	
	public void refAdapter() {
		adapter.notifyDataSetChanged();
	}
	
	//Get conversation history into the structure from the database
	public void getConversations() {
		C.log("Get conversations");
	      db.open();
	      if (wcg==2) {
	       // Marks this conversation in the list before the messages are read. For wcg 2, it also
	       // records whether the contact has a stored avatar row.
	       db.updateConv_list(currentChat,"",0,0,0,0L);
	         Cursor c1= db.getAvatar(currentChat);
	              contactExists=false;
	             if (c1.moveToFirst())
	             {
	            	    Long num = (long) c1.getInt(c1.getColumnIndexOrThrow("time"));
	            	    if (num.equals("")) {
	            	    num=(long) 0; }
		                        contactExists=true;
		                                
		            }
	             c1.close();
	      }
	      
	        else if (wcg==1)
	        	 {
	        	db.updateConv_list(currentChat,"",0,3,0,0L);
	        	 }
	        
	      //Get messages from database table, newest first
	        Cursor c= db.getLastMessages(currentChat,0L);
	       // Reads from the last row back to the first, so the struct is filled in the reverse of
	       // the cursor's order. lastMsgId takes the _id of the cursor's last row.
	       if (c.moveToLast())
	        {
	    	   // An empty cursor leaves lastMsgId and the struct as they were.
	    	   setLastMsgId(c.getLong(c.getColumnIndexOrThrow("_id")));
	    	   inputStruct(c.getLong(c.getColumnIndexOrThrow("_id")),
	           			c.getString(c.getColumnIndexOrThrow("user2")), 
	           			c.getInt(c.getColumnIndexOrThrow("data1")),
	           			c.getInt(c.getColumnIndexOrThrow("data2")),
	           			c.getString(c.getColumnIndexOrThrow("data3")), 
	           			c.getInt(c.getColumnIndexOrThrow("time")));
	               
	                while (c.moveToPrevious())
	                {
	                	inputStruct(c.getLong(c.getColumnIndexOrThrow("_id")),
	           			c.getString(c.getColumnIndexOrThrow("user2")), 
	           			c.getInt(c.getColumnIndexOrThrow("data1")),
	           			c.getInt(c.getColumnIndexOrThrow("data2")),
	           			c.getString(c.getColumnIndexOrThrow("data3")), 
	           			c.getInt(c.getColumnIndexOrThrow("time")));
	                    }
	        	}
	        
	      c.close();   
	}
    
	 //Input data in the structure
    public void inputStruct(Long _id,String user2, Integer data1, Integer data2, String data3,Integer time) {
    	//a new sender starts a head row and switches the row color
    	if (!user2.equals(user2_prev)) {
    		// headToggle flips on each change of sender, so the row color alternates between 0 and 1
    		// by sender block, not by row.
    		if (headToggle)
    			headToggle = false;
    		else
    			headToggle = true;
    		cs.chatListHead.add(true);
    	} else {
    		cs.chatListHead.add(false);
    	}
    	// user2_prev outlives a single load, so a later load continues the run, and the first row
    	// of a fresh instance starts a head.
    	user2_prev = user2;
    	if (headToggle)
    		cs.chatListColor.add(0);
    	else
    		cs.chatListColor.add(1);
    	// All the cs lists grow together by one entry per message, so an index stays valid across
    	// every list.
    	cs.chatListId.add(_id);
    	cs.chatListUser.add(user2);
    	cs.chatList.add(data3);
    	cs.chatListType.add(data1);
    	cs.chatListTime.add(time);
    	cs.chatListReport.add(data2);
    }
    
    //sets OnItemClick listener
    public void setOnItemClickListener() {
    	listView.setOnItemClickListener(new ListView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View v, int pos,
	    	long id){      
	    	
		        	// In selection mode, a tap toggles the row. Deselecting puts back the color
		        	// chosen by chatListColor.
		        	if (cs.contextMenu) {
		        		if (!cs.chatListSelected.get(pos)) {
		        			cs.chatListSelected.put(pos, true);
		        			v.setBackgroundColor(context.getResources().getColor(R.color.lightSel));
		        			v.setAlpha(0.7f);
		        		} else {
		        			if (cs.chatListColor.get(pos)==0)
	                			v.setBackgroundColor(context.getResources().getColor(R.color.lightGraybg));
				        	else
				        		v.setBackgroundColor(context.getResources().getColor(R.color.lightBluebg));
		        			// Takes the row out of selection instead of storing false, so
		        			// chatListSelected only holds selected positions.
		        			cs.chatListSelected.delete(pos);
		        			v.setAlpha(1f);
		        		}
		        	}
		        	else {
		        	if (cs.chatListType.get(pos)==9) {
		        	} else if (cs.chatListType.get(pos)==8) {
		        	}
	    	}
	    	}
	    	});
    	}
    	
   //Set OnScrollListener
    public void setOnScrollListener() {
    	listView.setOnScrollListener(new ListView.OnScrollListener() {
    	    @Override
    	    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	    	
    	    	
    	    }

    	    @Override
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	    	// Ignored until updateListview is set, so layout passes made during loading don't
    	    	// move scrollDown or scrollPrev.
    	    	if (updateListview) {
	    	    	if (firstVisibleItem<5 && scrollPrev-firstVisibleItem>0) {
	    			}
	    			scrollPrev=firstVisibleItem;
	    			// Any row reaching the last item counts as being at the bottom. The next
	    			// setScroll then sticks to the end.
	    			if ((firstVisibleItem+visibleItemCount) >= totalItemCount) {
	    				scrollDown=true;
	    			}
	    			else {
	    				scrollDown=false;
	    			}
    	    	}
    	    }
    	    	
    	    
    	});
  }
    
    //Set delayed update listview to true.
    public void postDelayed() {
    	listView.postDelayed(new Runnable() {	            		          
            @Override
            public void run() {
            	// The 300 ms delay lets the first layout settle before scroll tracking starts.
            	updateListview=true;
            }
        }, 300);
    }
    
    //Set id of the last message
    public void setLastMsgId(Long m) {
        	lastMsgId=m;
    }
    
    public Long getLastMsgId() {
        	return lastMsgId;
    }
    
    //Set current chat partner
    public void setCurrentChat(String m)  {
    	currentChat=m;
    }
    
     //Get current chat partner
     public String getCurrentChat()  {
     	return currentChat;
     }

    
   //Scroll down or restore previous position, then enable list updates
    public void setScroll() {
	    	// Tracking is paused while the position is restored, so the jump itself doesn't
	    	// rewrite scrollPrev or scrollDown.
	    	updateListview=false;
	    	listView.postDelayed(new Runnable() {
		        @Override
		        public void run() {
		        	if (scrollDown)
		        		listView.setSelection(listView.getCount());
		        	else
		        		listView.setSelectionFromTop(scrollPrev,0);
		        	updateListview=true;
		             }
		         }, 50);
    }
    
    //Returns the row view at the position, whether visible or not
  public View getViewByPosition(int pos) {
      final int firstListItemPosition = listView.getFirstVisiblePosition();
      final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

      if (pos < firstListItemPosition || pos > lastListItemPosition ) {
          // An off-screen row is built new through the adapter. Changes made to it don't show on
          // screen.
          return listView.getAdapter().getView(pos, null, listView);
      } else {
          final int childIndex = pos - firstListItemPosition;
          return listView.getChildAt(childIndex);
      }
  }
}
