package com.drabevan.midmessenger;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

// SKELETON (compile placeholder): to be written for issue 5.
public class GroupChat extends AppCompatActivity {
	public static ArrayList<Integer> checkUser = new ArrayList<Integer>();
	public static ArrayList<String> checkUserPhone = new ArrayList<String>();
}
