package com.raldavik.bookreader.pdb2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Provides base fundamental activity.
 * 
 */
public class BaseActivity extends Activity {
    /** book */
    public static final String EXTRA_BOOK = "book";
    /** book header */
    public static final String EXTRA_BOOK_HEADER = "book_header";
    /** bookmark name */
    public static final String EXTRA_BOOKMARK_NAME = "bookmark_name";
    /** file name */
    public static final String EXTRA_FILE_NAME = "file_name";
    /** page number */
    public static final String EXTRA_PAGE_NUMBER = "page_number";
    /** line number */
    public static final String EXTRA_LINE_NUMBER = "line_number";
    /** page count */
    public static final String EXTRA_PAGE_COUNT = "page_count";
    /** chapter index */
    public static final String EXTRA_CHAPTER_INDEX = "chapter_index";
    /** navigation index */
    public static final String EXTRA_NAVIGATION_INDEX = "navigation_index";
    /** list mode */
    public static final String EXTRA_LIST_MODE = "list_mode";
    /** normal mode */
    public static final int MODE_LIST = 0;
    /** search mode */
    public static final int MODE_SEARCH = 1;
    /** true indicates it is first window focus */
    protected boolean mFirstCreate;
    /** true indicates it is on pause */
    protected boolean mOnPause;
    /** true indicates it is on back pressed */
    protected boolean mOnBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation, so onWindowFirstFocused runs once per activity instance,
        // including a recreated one.
        mFirstCreate = true;
        mOnPause = false;
        mOnBackPressed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mOnPause = false;
    }

    @Override
    protected void onPause() {
        // The flag stays true from here until onResume clears it.
        mOnPause = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus gain calls the hook. Later focus changes, such as after a dialog
        // closes, are ignored.
        if (mFirstCreate && hasFocus) {
            mFirstCreate = false;
            onWindowFirstFocused();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is consumed here and sent to onBackPressed, so subclass overrides handle the key.
        // Returning true stops the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Records that finishing started from Back rather than from another path.
        mOnBackPressed = true;
        finish();
    }

    /**
     * Called when the window for the activity has been fully realized.
     */
    protected void onWindowFirstFocused() {
    }

    /**
     * Sets the title.
     * 
     * @param resid
     *            the resource identifier of the string resource to be set as
     *            title
     */
    protected void setTitleText(int resid) {
        setTitleText(getString(resid));
    }

    /**
     * Sets the title.
     * 
     * @param text
     *            the text to be set as title
     */
    protected void setTitleText(String text) {
        final ActionBar ab = getActionBar();
        // getActionBar returns null when the theme has no action bar. The title is then left
        // unchanged.
        if (ab != null) {
            ab.setTitle(text);
        }
    }

    /**
     * Returns BaseActivity instance.
     * 
     * @return {@link BaseActivity}
     */
    protected Context getContext() {
        return this;
    }
}
