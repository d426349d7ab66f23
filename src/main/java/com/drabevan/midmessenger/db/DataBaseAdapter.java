/*
 * Wraps the shared SQLite database with reads and writes for each table: messages in conversations
 * and conversations_offline, one row per user in conv_list, contacts with avatars, gc_users
 * membership, settings and a ranked list of recent smiles. open must run before any method that
 * touches the database, because it fetches the DBHelper singleton and sets the writable database
 * field those methods use. Several writes are upserts: they first query for an existing row, then
 * either update it or insert a new one. Methods that return a Cursor leave closing it to the
 * caller.
 */
package com.drabevan.midmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.drabevan.midmessenger.C;

public class DataBaseAdapter {
    private static final String CREATE_RECENT_SMILES = "create table if not exists recent_smiles(_id integer primary key autoincrement, code String not null,count integer null,time integer null);";
	private Context context;
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	
	public DataBaseAdapter(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Returns this so that construction and opening can be chained. On first use,
	 * getWritableDatabase builds the tables through DBHelper.onCreate.
	 */
	public DataBaseAdapter open() throws SQLException {
		dbHelper = DBHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the shared singleton helper, so the database handle held by every other adapter is
	 * closed too. A later open reopens it through getWritableDatabase.
	 */
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * The dropped table is not recreated until createIndividualTable runs a create statement or
	 * DBHelper.onCreate runs again.
	 */
	public void deleteTable(String table){
        database.execSQL("drop table if exists "+table+";");
	}
	
	/**
	 * Runs the argument as raw SQL, so table must be a full statement, not a table name.
	 */
	public void createIndividualTable(String table){
		database.execSQL(table);
	}

    /**
     * Upsert keyed on _id. The probe query decides between updating data in the existing row and
     * inserting a new one, because settings has no unique key that would block a second row with
     * the same _id.
     */
    public void saveSetting(Integer id, String val){
    	String q = "SELECT * FROM settings WHERE _id = " + id + " limit 1";
    	Cursor c = database.rawQuery(q, null);
		if(c.moveToNext()){
	        ContentValues initialValues = new ContentValues();
	        initialValues.put("data", val);
	    	database.update("settings", initialValues, "_id = " + id, null);
		}else{
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", id);
			initialValues.put("data", val);
			database.insert("settings", null, initialValues);
		}
		c.close();
    }

    /**
     * Returns an empty string when no row has this _id, so a missing setting looks the same as a
     * stored empty one.
     */
    public String getSetting(Integer id){
    	String q = "SELECT * FROM settings WHERE _id = " + id + " limit 1";
    	Cursor c = database.rawQuery(q, null);
    	String res = "";
		if(c.moveToNext()){
	    	res = c.getString(c.getColumnIndexOrThrow("data"));
		}
		c.close();
		return res;
    }
    
    /**
     * The cursor holds at most one msgcount, and that value is null when updateConv_list never
     * wrote it for this user.
     */
    public Cursor getMessageCount(String user){
    	String q = "SELECT msgcount FROM conv_list WHERE user1 = ? limit 1";
    	return database.rawQuery(q, new String[] {user});
    }
    
    /**
     * Stores msgid in _id2 and returns the local row id. If the insert is skipped, it returns
     * msgid as passed.
     */
    public Long insertMessage(String user1, String user2, String txt, Integer data1,Integer data2, Long msgid, int wcg, Long timeid, Long time){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("_id2", msgid);
        initialValues.put("user1", user1);
        initialValues.put("user2", user2);
        initialValues.put("data3", txt);
        initialValues.put("data1", data1);
        initialValues.put("data2", data2);
        initialValues.put("wcg", wcg);
        initialValues.put("timeid", timeid);
        initialValues.put("time", time);
        boolean allow = true;
        
        // Only when msgid is above 10 is a duplicate check run. If this user1 already has a row
        // with the same timeid, nothing is inserted and msgid comes back unchanged.
        if(msgid > 10){
    		// timeid is compared as a quoted literal. Because the timeid column has integer
    		// affinity, SQLite converts the literal to a number before comparing.
    		String q = "SELECT _id FROM conversations WHERE user1 = ? and timeid = '" + timeid + "'  limit 1";
			Cursor c = database.rawQuery(q, new String[] {user1});
			if(c.getCount() > 0){
				allow = false;
			}
			c.close();
        }
        
        if(allow==true){
            database.insert("conversations", null, initialValues);
    	    // The new row id is read back as MAX(_id). Since _id autoincrements, the largest id is
    	    // the row just inserted, provided no other insert runs in between. The query yields
    	    // one row, so the loop assigns once. Example: with rows 1 to 41 present, the insert
    	    // gets 42 and 42 is returned in place of msgid.
    	    String query = "SELECT MAX(_id) AS max_id FROM conversations";
            Cursor cursor = database.rawQuery(query, null);
    		if (cursor.moveToFirst()) {
    			do {
    				msgid = cursor.getLong(0);
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
        }
        
        return msgid;
    }
    
    /**
     * Empty text adds no row. _id is the caller's id, not a generated one, and delMessageOffline
     * deletes by that id.
     */
    public void insertMessageOffline(Long id, String txt, Long time){
    	ContentValues initialValues = new ContentValues();
        if(txt.length()>0){
        	initialValues.put("_id", id);
        	initialValues.put("data3", txt);
        	initialValues.put("time", time);
            database.insert("conversations_offline", null, initialValues);
        }
    }
    
	public Cursor getMessageOffline(){
    	// Returns at most 50 rows per call, lowest _id first, taking only rows with non-empty text
    	// whose time is more than five seconds old; time must be in seconds for this to work.
    	// Example: at 1000 s the cutoff is 995, so a row with time 994 is returned and one with
    	// 996 is held back.
    	String q = "SELECT * FROM conversations_offline WHERE time < " + (System.currentTimeMillis()/ 1000 - 5) + " and data3!='' ORDER BY _id ASC limit 50";
		return database.rawQuery(q, null);
	}

    public void delMessageOffline(Long id){
        database.delete("conversations_offline", "_id = ?", new String[] {String.valueOf(id)});
    }

    /**
     * id is the local row id that insertMessage returns, not the msgid kept in _id2.
     */
    public void updateMessageText(Long id, String text){
        ContentValues initialValues = new ContentValues();
        initialValues.put("data3", text);
    	database.update("conversations", initialValues, "_id =" + id, null);
    }
    
    /**
     * Matches rows on the local _id, the same as updateMessageText.
     */
    public void updateMessageReport(Long id, Integer report){
        ContentValues initialValues = new ContentValues();
        initialValues.put("data2", report);
    	database.update("conversations", initialValues, "_id =" + id, null);
    }
    
    /**
     * Upsert keyed on user1. Sentinel values leave a column untouched: a msgcount of -1 or lower,
     * an empty msg and a time of 0 are not written. data1 and data2 are always written, even when
     * null. A new row is inserted only when time is nonzero, because time is not null in
     * conv_list; with time 0 and no existing row, the call changes nothing.
     */
    public void updateConv_list(String user, String msg, Integer data1, Integer data2, Integer msgcount, Long time){
    	String q = "SELECT user1 FROM conv_list WHERE user1 = ? limit 1";
		Cursor c = database.rawQuery(q, new String[] {user});
		if(c.moveToNext()){
	        ContentValues initialValues = new ContentValues();
	        initialValues.put("data1", data1);
	        initialValues.put("data2", data2);
	        if(msgcount > -1) initialValues.put("msgcount", msgcount);
	        if(msg.length() > 0) initialValues.put("msg", msg);
	        if(time != 0) initialValues.put("time", time);
	    	database.update("conv_list", initialValues, "user1 = ? ", new String[] {user});
		}else{
	        ContentValues initialValues = new ContentValues();
	        initialValues.put("user1", user);
	        initialValues.put("data1", data1);
	        initialValues.put("data2", data2);
	        if(msgcount > -1) initialValues.put("msgcount", msgcount);
	        if(msg.length() > 0) initialValues.put("msg", msg);
	        if(time != 0) {
	        	initialValues.put("time", time);
	        	database.insert("conv_list", null, initialValues);
	        }
		}
		c.close();
    }

	public Cursor getContacts(){
		String q = "SELECT * FROM contacts";
	    return database.rawQuery(q, null);
	}
	
	public Cursor getContact(String user){
    	String q = "SELECT * FROM contacts WHERE user1 = ? limit 1";
    	return database.rawQuery(q, new String[] {user});
	}
	
	public Cursor getAvatar(String user){
    	String q = "SELECT avatar, time FROM contacts WHERE user1 = ? limit 1";
    	return database.rawQuery(q, new String[] {user});
	}
	
	/**
	 * Returns user1, not the avatar, for the contact whose _id matches.
	 */
	public Cursor getAvatarByID(Integer id){
    	String q = "SELECT user1 FROM contacts WHERE _id = '" + id + "' limit 1";
    	return database.rawQuery(q, null);
	}
	
	/**
	 * Returns the contact's _id for user1, the reverse of getAvatarByID.
	 */
	public Cursor getAvatarByUser(String user){
    	String q = "SELECT _id FROM contacts WHERE user1 = ? limit 1";
    	return database.rawQuery(q, new String[] {user});
	}
	
	public Cursor getConv_list(){
    	// Newest conversations first, capped at 100 rows.
    	String q = "SELECT * FROM conv_list order by time DESC limit 100";
    	return database.rawQuery(q, null);
	}

	/**
	 * Removes the list entry and every stored message for that user; conversations_offline rows
	 * are not touched.
	 */
	public void delConv_list(String user){
        database.delete("conv_list", "user1 = ?", new String[] {user});
        database.delete("conversations", "user1 = ?", new String[] {user});
	}

	/**
	 * Adds a row without checking for duplicates. Calling it twice stores two rows, which
	 * getGroupChatUsers collapses by selecting distinct values.
	 */
	public void insertGroupChatUser(int cid, String gid, String pid){
        ContentValues initialValues = new ContentValues();
        initialValues.put("gid", gid);
        initialValues.put("cid", cid);
        initialValues.put("pid", pid);
    	database.insert("gc_users", null, initialValues);
	}

	public void delGroupChatUser(int cid, String gid){
    	database.delete("gc_users","cid = ? AND gid = ?", new String[] {String.valueOf(cid),gid});
	}

	public void delGroupChatUsers(String gid){
    	database.delete("gc_users","gid = ?", new String[] {gid});
	}
    
	public Cursor getGroupChatUsers(String gid){
    	String q = "SELECT distinct pid, gid, cid, time FROM gc_users WHERE gid = ?";
    	return database.rawQuery(q, new String[] {gid});
	}
	
	/**
	 * One value serves as gid in gc_users and as user1 in conversations and conv_list, so a single
	 * key clears a group's members, messages and list entry.
	 */
	public void delGroupChat(String user){
    	database.delete("gc_users","gid = ?", new String[] {user});
    	database.delete("conversations","user1 = ?", new String[] {user});
    	database.delete("conv_list", "user1 = ?", new String[] {user});
	}
	
	/**
	 * Pages backwards. When ids is above 0, only rows with a local _id below it are returned,
	 * newest first, 100 at a time. Example: ids 0 gives the latest 100; passing the smallest _id
	 * of that page then gives the 100 rows before it.
	 */
	public Cursor getLastMessages(String user, Long ids){
    	String q = "SELECT * FROM conversations WHERE user1 = ? "+(ids>0?"AND _id < " + ids + " ":"")+" ORDER BY _id DESC limit 100";
    	return database.rawQuery(q, new String[] {user});
	}
    
	/**
	 * Filters on data1 = 9 with no limit and no ordering.
	 */
	public Cursor getChatPhotos(String user){
		String q = "SELECT _id, time, data1, data2 FROM conversations WHERE user1 = ? AND data1 = 9";
	    return database.rawQuery(q, new String[] {user});
	}

	/**
	 * Upsert keyed on user1. avatar is stored only when it is longer than 10 characters, time only
	 * when nonzero and _id only when id is nonzero; otherwise the stored value is kept.
	 */
	public void syncContact(Integer id, String user, String avatar, Long time){
    	String q = "SELECT * FROM contacts WHERE user1 = ?  limit 1";
		Cursor c = database.rawQuery(q, new String[] {user});
		if(c.moveToNext()){
			C.log("updatew" + ""+user);
	        ContentValues initialValues = new ContentValues();
	        if(avatar.length() > 10) initialValues.put("avatar", avatar);
	        if(time != 0) initialValues.put("time", time);
	        if(id != 0) initialValues.put("_id", id);
	    	database.update("contacts", initialValues, "user1 = ? ", new String[] {user});
		}else{
			C.log("insertw" + ""+user);
	        ContentValues initialValues = new ContentValues();
	        initialValues.put("user1", user);
	        if(avatar.length() > 10) initialValues.put("avatar", avatar);
	        if(time != 0) initialValues.put("time", time);
	        if(id != 0) initialValues.put("_id", id);
	        database.insert("contacts", null, initialValues);
		}
		c.close();
    }

	public Cursor getSettings(){
		String q = "SELECT * FROM settings WHERE _id = 1";
	    return database.rawQuery(q, null);
	}
	
    /**
     * Inserts _id 1 without checking whether that row exists; saveSetting is the variant that
     * checks first.
     */
    public void insertSettings(){
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", 1);
        initialValues.put("data", "1");
        database.insert("settings", null, initialValues);
    }
    
    /**
     * Writes "1" into every settings row whose _id is 1.
     */
    public void updateSettings(){
        ContentValues initialValues = new ContentValues();
        initialValues.put("data", "1");
    	database.update("settings", initialValues, "_id =1", null);
    }
    
	/**
	 * A failed query is swallowed and null is returned, so callers must check for null.
	 */
	public Cursor getAllRows(){
    	Cursor c = null;
		String q = "SELECT * FROM scan_history ORDER BY time DESC limit 100";
		try{
            c = database.rawQuery(q, null);
		}catch (SQLException e) {
		}
		return c;
	}
    
	/**
	 * Each use adds 2 to a smile's count, and the aging pass below then subtracts 1 from every
	 * kept row with a positive count. The net effect is +1 for the smile just used and a steady
	 * fall toward 0 for the rest. Example: a count of 5 used again becomes 7, then 6 after aging;
	 * a new smile starts at 0 and stays there. Among rows with equal counts, SQLite's order
	 * decides which ones survive.
	 */
	public void addSmile(String code){
		Cursor c;
	    ContentValues initialValues;
    	String q;
    	
    	initialValues = new ContentValues();
    	q = "SELECT _id, count FROM recent_smiles WHERE code = ?  limit 1";
		c = database.rawQuery(q, new String[] {code});
		if(c.moveToNext()){
			Integer count = c.getInt(c.getColumnIndexOrThrow("count"));
			count += 2;
			initialValues.put("count", count);
			initialValues.put("time", System.currentTimeMillis()/1000);
    		database.update("recent_smiles", initialValues, "_id='"+c.getLong(c.getColumnIndexOrThrow("_id"))+"'", null);
		}else{
	    	initialValues.put("count", 0);
			initialValues.put("time", System.currentTimeMillis()/1000);
	    	initialValues.put("code", code);
    		database.insert("recent_smiles", null, initialValues);
		}
		c.close();

		// Age the counters of the most used smiles and drop the rest
		int rank=0;
		// One ContentValues serves every update, which works because each pass puts the same
		// single key, count, before updating.
		initialValues = new ContentValues();
    	q = "SELECT _id, count FROM recent_smiles ORDER BY count DESC";
		c = database.rawQuery(q, null);
		while(c.moveToNext()){
			// Rows are ordered by count, so the first 26 rows (rank from 0 to 25) are kept and all
			// others are deleted.
			if(rank <= 25) {
				Integer count = c.getInt(c.getColumnIndexOrThrow("count"));
				if(count > 0){
					count--;
					initialValues.put("count", count);
		    		database.update("recent_smiles", initialValues, "_id='"+c.getLong(c.getColumnIndexOrThrow("_id"))+"'", null);
				}
			}else{
		    	database.delete("recent_smiles","_id = ?", new String[] {c.getString(c.getColumnIndexOrThrow("_id"))});
			}
			rank++;
		}
		c.close();
	}

	/**
	 * Highest count first, with no limit; after each addSmile call the table holds at most 26
	 * rows.
	 */
	public Cursor getRecentSmiles(){
	    String q = "SELECT * FROM recent_smiles ORDER BY count DESC";
	    return database.rawQuery(q, null);
	}
	
	public void cleanRecentSmiles() {
    	database.delete("recent_smiles", null, null);
	}
	
	public ContentValues createContentValues(String category, String summary, String description)
	{
	    ContentValues values = new ContentValues();

	    return values;
	}
}
