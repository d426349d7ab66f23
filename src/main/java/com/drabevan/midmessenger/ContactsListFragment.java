package com.drabevan.midmessenger;

import android.support.v7.app.AppCompatActivity;

// SKELETON (compile placeholder): to be written for issue 5.
public class ContactsListFragment extends AppCompatActivity {
}
