/*
 * Defines and opens the app's one SQLite database, whose name is DATABASE_NAME, with eight tables:
 * settings, conversations, contacts, conv_list, groupchat, gc_users, recent_smiles and
 * conversations_offline. getInstance hands out one shared helper built on the application context.
 * SQLiteOpenHelper calls onCreate the first time the database is opened and onUpgrade when
 * DATABASE_VERSION rises above the stored version.
 */
package com.drabevan.midmessenger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of an existing database.
	 */
	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "messenger";
    
    /**
     * The shared helper that getInstance returns; it is created once and then kept for the life of
     * the process.
     */
    private static DBHelper sInstance;
    
	public DBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Every statement uses "if not exists", so running them against a database that already has
	 * these tables leaves those tables and their rows unchanged. Only conversations and
	 * recent_smiles get an autoincrement key; in the other tables _id is a plain column that the
	 * adapter fills itself.
	 */
	private static final String CREATE_SETTINGS = "create table if not exists settings(_id integer, data text not null);";
	private static final String CREATE_CONVERSATIONS = "create table if not exists conversations(_id integer primary key autoincrement, _id2 integer null,user1 integer not null,user2 integer null,data1 integer null,data2 integer null,data3 text null,wcg integer null,data4 text null,rid integer mull,timeid integer not null,time integer not null);";
	private static final String CREATE_CONTACTS = "create table if not exists contacts(_id integer, user1 String null,avatar blob null,data1 String null,data2 integer null,time integer null);";
	private static final String CREATE_CONV_LIST = "create table if not exists conv_list(_id integer, user1 integer null,msg text null,data1 integer null,data2 integer null,data3 integer null,msgcount integer null,time integer not null);";
	private static final String CREATE_GROUPCHAT = "create table if not exists groupchat(_id integer, name String null,gid integer null,timelimit integer null,type integer null,time integer null);";
	private static final String CREATE_GC_USERS = "create table if not exists gc_users(_id integer, gid integer null,cid integer null,pid String null,time integer null);";
	private static final String CREATE_RECENT_SMILES = "create table if not exists recent_smiles(_id integer primary key autoincrement, code String not null,count integer null,time integer null);";
	private static final String CREATE_CONVERSATIONS_OFFLINE = "create table if not exists conversations_offline(_id integer, data3 text null,data4 text null,time integer not null);";

    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL(CREATE_SETTINGS);
    	db.execSQL(CREATE_CONVERSATIONS);
    	db.execSQL(CREATE_CONTACTS);
    	db.execSQL(CREATE_CONV_LIST);
    	db.execSQL(CREATE_GROUPCHAT);
    	db.execSQL(CREATE_GC_USERS);
    	db.execSQL(CREATE_RECENT_SMILES);
    	db.execSQL(CREATE_CONVERSATIONS_OFFLINE);
    }
    
    /**
     * Synchronized so that two threads calling at once cannot each build a helper. The application
     * context is stored so the singleton does not hold on to a shorter-lived context passed in.
     */
    public static synchronized DBHelper getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new DBHelper(ctx.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
    }

	/**
	 * Returns true only if the database file was deleted.
	 */
	public boolean deleteDatabase(Context ctx) {
	    return ctx.deleteDatabase(DATABASE_NAME);
	}

}
