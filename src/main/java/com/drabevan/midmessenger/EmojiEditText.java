package com.drabevan.midmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

// SKELETON (compile placeholder): to be written for issue 4.
public class EmojiEditText extends EditText {
	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
