package com.drabevan.midmessenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// SKELETON (compile placeholder): to be written for issue 4.
public class RoundedImageView extends ImageView {
	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
