package com.drabevan.midmessenger;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input field that shows each "[code]" as its smile image while typing, and keeps
 * ChatActivity.EmojiEditTextNow holding the smile codes of the message being written.
 */
public class EmojiEditText extends EditText {
	/**
	 * Each field has its own ChatStruct, and it is used only to build the smile spans.
	 */
	ChatStruct cs = new ChatStruct();

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// An emptied field keeps the list, so sendMsg can still read the smiles of the
				// message it has just cleared.
				if (s.length() == 0)
					return;
				// The list is rebuilt from the whole text on every change, so deleted smiles drop
				// out and the order follows the text.
				ChatActivity.EmojiEditTextNow.clear();
				// The old spans are removed first, so a new span over the same range does not
				// stack on the one before.
				for (ImageSpan old : s.getSpans(0, s.length(), ImageSpan.class))
					s.removeSpan(old);
				// The image spans make a backspace remove the whole "[code]" at once.
				Spannable smiled = cs.getBracketSmiledText(getContext(), s.toString(), 4);
				for (ImageSpan span : smiled.getSpans(0, smiled.length(), ImageSpan.class)) {
					int start = smiled.getSpanStart(span), end = smiled.getSpanEnd(span);
					s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// start + 1 and end - 1 drop the brackets, so "[1f604]" at 0..7 gives "1f604".
					ChatActivity.EmojiEditTextNow.add(s.subSequence(start + 1, end - 1).toString());
				}
			}
		});
	}
}
