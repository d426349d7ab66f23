/*
 * Turns chat message text into Spannable text with inline emoji images and holds per-message data
 * in separately typed lists, which reset() replaces with empty ones. getSmiledText matches literal
 * codes taken from the ChatSmiles map, while getBracketSmiledText builds a drawable name from each
 * bracketed token. Both scale images by screen density. The lists are null until reset() runs, so
 * it must be called before any list is used.
 */
package com.drabevan.midmessenger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatStruct
{
    /**
     * None of the list fields has an initializer, so each stays null until reset() assigns it.
     */
    List<Long>		chatListId;
    List<String>	chatList;
    List<Boolean>	chatListHead;
    List<String>	chatListUser;
    List<Integer>	chatListType;
    List<Integer>	chatListColor;
    List<Integer>	chatListTime;
    List<String>	chatListDate;
    List<Integer>	chatListView;
    SparseBooleanArray	chatListSelected;
    ArrayList<Integer> chatListReport;
    List<Integer>	chatListCheck;

    Boolean contextMenu=false;

    /**
     * Assigns new empty collections instead of clearing the old ones, so any outside reference to
     * an old list keeps its contents.
     */
    public void reset() {
        chatListId =new ArrayList<Long>();
        chatList=new ArrayList<String>();
        chatListHead=new ArrayList<Boolean>();
        chatListUser=new ArrayList<String>();
        chatListType=new ArrayList<Integer>();
        chatListColor = new ArrayList<Integer>();
        chatListTime=new ArrayList<Integer>();
        chatListDate=new ArrayList<String>();
        chatListView=new ArrayList<Integer>();
        chatListSelected=new SparseBooleanArray();
        chatListReport=new ArrayList<Integer>();
        chatListCheck=new ArrayList<Integer>();
    };

    // Scans the text for smile codes; matches are not rendered
    public Spannable findSmileCodes(Context context, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (int i = 0; i < builder.length(); i++) {
            for (int j = 0; j < ChatSmiles.list.length; j++)
            {
                CharSequence subSequence = null;
                int len=ChatSmiles.list[j].length();
                // A code that would run past the end of the text is skipped rather than compared.
                if (i+len > builder.length()) {
                    continue;
                }
                subSequence = builder.subSequence(i, i+len);
                if ( subSequence .toString().equals(ChatSmiles.list[j]))
                {
                }
            }
        }
        return builder;
    }

    public Spannable getSmiledText(Context context, String text) {

        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // densityDpi*2 is an integer product, and dividing by the float 1280F gives the scale,
        // e.g. 320 dpi gives 640/1280 = 0.5, so a 64px drawable is drawn 32px wide.
        float scale = context.getResources().getDisplayMetrics().densityDpi*2/1280F;

        // At each position the first map entry whose key matches wins, and the inner loop breaks
        // after it.
        for (int i = 0; i < builder.length(); i++) {
            for (Map.Entry<String,
                    Integer> entry : ChatSmiles.getAll().entrySet())
            {
                CharSequence subSequence = null;
                int len = entry.getKey().length();
                if (i+len > builder.length()) {
                    continue;
                }
                subSequence = builder.subSequence(i, i+len);
                if ( subSequence .toString().equals(entry.getKey()))
                {
                    Drawable drawable = context.getResources().getDrawable(entry.getValue());
                    drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth()*scale), (int) (drawable.getIntrinsicHeight()*scale));
                    builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Moves i to the last character of the match so the loop's i++ resumes just
                    // after it, e.g. a two-character code at 3 makes the next check start at 5,
                    // and matches never overlap.
                    i+=len-1;
                    break;
                }
            }
        }
        return builder;
    }

    public Spannable getBracketSmiledText(Context context,
                                          CharSequence text, int size) {

        // For 320 dpi and size 4 the scale is 1.0, and size 2 gives 0.5.
        float scale = context.getResources().getDisplayMetrics().densityDpi/320F*size/4;

        Spannable spanText =new SpannableStringBuilder(text);
        int length = spanText.length();
        String smileText ;
        int startIndex = 0, endIndex = 0, smileTextLength = 0;
        StringBuilder sb=new StringBuilder();
        boolean isSmileStart=false;
        // Text of length zero is returned as is, because the do-while would otherwise read index
        // 0.
        if(length > 0) {
            do {
                smileText=spanText.subSequence(startIndex, startIndex + 1).toString();

                // A '[' opens a token only when none is open, so a later '[' inside a token is
                // appended as an ordinary character.
                if ((isSmileStart==false)&&(smileText.equals("["))) {
                    sb=new StringBuilder();
                    endIndex = startIndex;
                    smileTextLength=0;
                    isSmileStart=true;
                }

                if (isSmileStart==true)
                {
                    sb.append(smileText);
                    smileTextLength++;
                    if (smileText.equals("]"))
                    {
                        isSmileStart=false;

                        smileText=sb.toString();
                        // endIndex was set to the '[' position, so adding the token length gives
                        // the index just past ']', e.g. "ab[smile]" gives 2 + 7 = 9.
                        endIndex=endIndex+smileTextLength;
                        // Strips the brackets so that "[smile]" yields "smile" and the lookup name
                        // "emoji_smile".
                        smileText=smileText.substring(1,smileText.length()-1);
                        try {
                            // If no drawable has that name, the exception from getDrawable is
                            // caught and the token stays plain text; a '[' that never closes also
                            // gets no span.
                            int resId = context.getResources().getIdentifier(
                                    "emoji_" + smileText, "drawable",
                                    context.getPackageName());
                            Drawable drawable = context.getResources().getDrawable(resId);
                            drawable.setBounds(0, 0,
                                    (int)(drawable.getIntrinsicWidth() * scale),
                                    (int)(drawable.getIntrinsicHeight() * scale));
                            ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);

                            // The span covers the whole token, brackets included, so the image
                            // replaces every character from '[' to ']'.
                            spanText.setSpan(imageSpan, endIndex - smileTextLength, endIndex,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                        }

                    }
                }

            } while (++startIndex<length);
        }
        return spanText;
    }
}
