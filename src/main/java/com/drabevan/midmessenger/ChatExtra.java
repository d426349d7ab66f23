/*
 * Tracks whether the soft keyboard is open by watching a root layout's visible frame, and swaps a
 * smile ViewPager with the keyboard below the message field. getPagerHeight registers the layout
 * listener, which reacts to each change in keyboard visibility by calling switchView with 1 or 2;
 * showSmiles calls switchView with 3 or 4. The keyboard height measured while it is open is saved
 * under the pagerHeight preference and reused as the pager's height. setMViewPager and
 * setMessageText must be called before showSmiles or hideKeyboard, since those use the stored
 * views without null checks.
 */
package com.drabevan.midmessenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

public class ChatExtra extends FragmentActivity  {
	
	Context context;
	SharedPreferences pref;
	
    private int pagerHeight;
    private int heightDiffPref;

    /**
     * Static, so every instance shares these flags; visSmiles stays true while the keyboard covers
     * a requested smile pager.
     */
    public static Boolean visSmiles = false;
    public static Boolean visKeyboard = false;

    /**
     * Set to 5 whenever the pager is shown and back to 0 when it is hidden or replaced by the
     * keyboard; callers read it through getBackBut.
     */
    private int backBut = 0;
    
    Boolean lastKeyboardVisibility = false;
    
    /**
     * When true, the next visibility change updates the heights but skips switchView once, then
     * resets to false.
     */
    Boolean shortBlock = false;

    EmojiEditText messageText;

    ViewPager mViewPager;
	
	public ChatExtra(Context context, SharedPreferences pref) {
		this.context = context;
		this.pref=pref;
	}
	
    /**
     * Returns the height read from preferences at call time, defaulting to 200; the listener added
     * here updates the pagerHeight field on later layouts, and the returned value does not follow
     * those updates.
     */
    public Integer getPagerHeight(final LinearLayout root) {
        pagerHeight = pref.getInt("pagerHeight", 200);

        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                final int screenHeight = root.getRootView().getHeight();
                // Height of the screen not covered by the visible frame, e.g. a 1920 screen with a
                // visible frame 1200 tall gives 720, above 640, so it counts as keyboard open.
                int heightDiff = (screenHeight - (r.bottom - r.top));
                boolean visibility;

                //keyboard counts as visible if it takes over 1/3 of the screen
                if (heightDiff > screenHeight / 3) {
                    visibility = true;
                } else {
                    visibility = false;
                }

                // Only a change of visibility acts; repeated layouts in the same state fall to the
                // else branch.
                if (lastKeyboardVisibility == null || lastKeyboardVisibility != visibility) {
                    lastKeyboardVisibility = visibility;
                    // heightDiffPref holds the difference seen with the keyboard hidden, so on
                    // opening pagerHeight is the keyboard's share alone: a difference of 900
                    // against a hidden baseline of 100 stores 800.
                    if (!visibility) {
                        // if keyboard is hidden
                        // set pagerHeight
                        pagerHeight = pref.getInt("pagerHeight", 200);
                        heightDiffPref = heightDiff;
                        if (!shortBlock) {
                            switchView(2);
                        } else {
                            shortBlock = false;
                        }
                    } else {
                        // if keyboard is visible
                        // calculate pagerHeight, save it in SharedPreferences
                        pagerHeight = heightDiff - heightDiffPref;

                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("pagerHeight", pagerHeight);
                        editor.commit();
                        if (!shortBlock) {
                            switchView(1);
                        } else {
                            shortBlock = false;
                        }
                    }
                } else{
                    // While the state holds, the baseline keeps following the current difference.
                    heightDiffPref = heightDiff;
                }
            }

        });
        return pagerHeight;
    }

    public void switchView(int type) {
        switch (type) {
            case(1): {
                // keyboard is opened
                visKeyboard = true;
                // Hides the pager but leaves visSmiles true, so when the keyboard later closes,
                // case 2 shows the pager again at pagerHeight.
                if (visSmiles) {
                    hideSmiles();
                    backBut = 0;
                }
                break;
            }
            case(2): {
                // keyboard is hidden
                visKeyboard = false;
                if (visSmiles && mViewPager != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mViewPager.getLayoutParams();
                    params.height = pagerHeight;
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    mViewPager.setLayoutParams(params);
                    mViewPager.setVisibility(View.VISIBLE);
                    backBut = 5;
                }
                break;
            }
            case(3): {
                // open smiles view
                visSmiles = true;
                // With the keyboard open this only hides it; the layout listener then sees the
                // change and calls switchView(2), which shows the pager because visSmiles is now
                // true.
                if (visKeyboard) {
                    hideKeyboard();
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mViewPager.getLayoutParams();
                    params.height = pagerHeight;
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    mViewPager.setLayoutParams(params);
                    mViewPager.setVisibility(View.VISIBLE);
                    backBut = 5;
                }
                break;
            }
            case(4): {
                // close smiles view
                visSmiles = false;

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mViewPager.getLayoutParams();
                params.height = 0;
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                mViewPager.setLayoutParams(params);
                mViewPager.setVisibility(View.GONE);
                backBut = 0;
                if (visKeyboard) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
            }
        }
    }

    public void showSmiles() {
        if (mViewPager.getVisibility() == View.VISIBLE) {
            // smiles are opened; so we should close it
            switchView(4);

        } else {
            // smiles are closed; so we should open it
            switchView(3);

        }
    }    	 

    public void hideKeyboard() {	
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
    }

    /**
     * Changes only the pager's layout and visibility, not visSmiles or backBut.
     */
    public void hideSmiles() {
        if (mViewPager != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mViewPager.getLayoutParams();
            params.height = 0;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            mViewPager.setLayoutParams(params);
            mViewPager.setVisibility(View.GONE);
        }
    }

    public Boolean setMessageText(EmojiEditText m) {
    	messageText = m;
        return true;
    }

    public EmojiEditText getMessageText() {
        return messageText;
    }
    
    public Boolean setMViewPager(ViewPager m) {
    	mViewPager = m;
        return true;
    }

    public ViewPager getMViewPager() {
    return mViewPager;
    }
    

    public Boolean setBackBut(int m) {
    backBut = m;
        return true;
    }

    public int getBackBut() {
    return backBut;
    }
    
    public Boolean setVisSmiles(boolean m) {
        return true;
    }

    public Boolean getVisSmiles() {
        return visSmiles;
    }

    
}
