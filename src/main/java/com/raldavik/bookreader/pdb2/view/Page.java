/*
 * Builds one reading page from the page layout: a chapter note, a page number and eighteen column
 * and text view pairs, of which only the configured number of columns is shown. The static helpers
 * turn settings and display metrics into a DisplayParams. The text size comes from the screen
 * width and column count, and the characters per column come from the usable height and that text
 * size. reviseTextLevelParams stores those params and must run before setText. setText splits
 * content into columns of at most textLength characters, breaking early at a carriage return. The
 * colour methods map stored colour levels to colour resources.
 */
package com.raldavik.bookreader.pdb2.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldavik.bookreader.pdb2.R;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.utils.CommonUtils;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;

import java.util.ArrayList;

public class Page {
    
    public static final int RESOLUTION_UNKNOWN = 0;
    
    public static final int RESOLUTION_WVGA = 1;
    
    public static final int RESOLUTION_WXGA = 2;
    
    private SettingUtils mSettingUtils;
    
    private View mView;
    
    private TextView mChapter;
    
    private TextView mPageNumber;
    
    /**
     * Kept in the same order as mTexts, so index i in both lists belongs to the col and text ids
     * with suffix i + 1.
     */
    private ArrayList<View> mColumns;
    
    private ArrayList<TextView> mTexts;
    
    /**
     * Null until reviseTextLevelParams runs; setText reads columnCount and textLength from it.
     */
    private DisplayParams mDisplayParams;

    public Page(final Context context) {
        mSettingUtils = new SettingUtils(context);
        mView = LayoutInflater.from(context).inflate(R.layout.page, null);
        findViews();
    }
    
    public void destroy() {
        mColumns.clear();
        mTexts.clear();
    }
    
    public View getView() {
        return mView;
    }
    
    /**
     * Recomputes the params from current settings and applies them: columns below columnCount
     * become visible, the rest GONE, and every text view gets the new pixel text size. With
     * columnCount 10, indices 0 to 9 show and 10 to 17 are hidden.
     */
    public void reviseTextLevelParams(final Context context) {
        mDisplayParams = getDisplayParams(context, mSettingUtils);
        int columnSize = mColumns.size();
        for (int i = 0; i < columnSize; i++) {
            if (i < mDisplayParams.columnCount) {
                mColumns.get(i).setVisibility(View.VISIBLE);
            } else {
                mColumns.get(i).setVisibility(View.GONE);
            }
        }
        for (TextView text : mTexts) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDisplayParams.textSize);
            // Fix width
            ViewGroup.LayoutParams params = text.getLayoutParams();
            // The width is set to one text size in pixels, so each column is about one character
            // wide and holds textLength characters down its height.
            params.width = (int) mDisplayParams.textSize;
        }
    }
    
    public void reviseTextColor(final Context context) {
        int color = getTextColor(context, mSettingUtils.getTextColor());
        for (TextView textView : mTexts) {
            textView.setTextColor(color);
        }
    }
    
    public void reviseBackgroundColor(final Context context) {
        mView.setBackgroundColor(
                getBackgroundColor(context, mSettingUtils.getBackgroundColor()));
    }
    
    public void setBookTitle(final String title) {
        // The title view is looked up on each call rather than kept by findViews.
        TextView note = (TextView) mView.findViewById(R.id.note_1);
        note.setText(title);
    }
    
    public void setChapterName(final String name) {
        mChapter.setText(CommonUtils.convertSymbols(name));
    }
    
    public void setPageNumber(final int pageNumber) {
        mPageNumber.setText(String.valueOf(pageNumber));
    }
    
    /**
     * Fills the visible columns from content starting at index begin; begin is advanced locally
     * and not returned. Example with textLength 10 and content "ab\r\ncd" from 0: the first column
     * gets "ab" and begin moves to 4; the second finds no "\r", so it takes the rest, "cd"; all
     * later columns are cleared.
     */
    public void setText(final String content, int begin) {
        int totalLength = content.length();
        // columnCount is expected to be at most 18, the size of mTexts, since each index up to it
        // is read from that list.
        for (int i = 0; i < mDisplayParams.columnCount; i++) {
            if (begin < totalLength) {
                int feed = content.indexOf("\r", begin);
                int length = feed - begin;
                // feed is -1 when no carriage return remains, which makes length negative, so the
                // feed check sends that case to the fixed-length branch. A break farther away than
                // textLength also falls through, filling the column to its limit.
                if (length <= mDisplayParams.textLength && feed != -1) {
                    mTexts.get(i).setText(CommonUtils.convertAlphabets(
                            content.substring(begin, feed + 1).replace("\r", "")));
                    // Skips two characters: the carriage return and the one after it.
                    begin = feed + 2;
                } else {
                    int end = begin + mDisplayParams.textLength;
                    // Clamps the last chunk so substring does not run past the end of content.
                    if (end < totalLength) {
                        mTexts.get(i).setText(CommonUtils.convertAlphabets(
                                content.substring(begin, end)));
                    } else {
                        mTexts.get(i).setText(CommonUtils.convertAlphabets(
                                content.substring(begin)));
                    }
                    begin += mDisplayParams.textLength;
                }
            } else {
                // Columns past the end of content are blanked so text from a previously shown page
                // does not remain.
                mTexts.get(i).setText("");
            }
        }
    }
    
    /**
     * Collects the eighteen column containers and text views in id order; list index equals id
     * suffix minus one, which reviseTextLevelParams and setText rely on.
     */
    private void findViews() {
        mChapter = (TextView) mView.findViewById(R.id.note_2);
        mPageNumber = (TextView) mView.findViewById(R.id.page_number);

        mColumns = new ArrayList<View>();
        mTexts = new ArrayList<TextView>();

        View column1 = mView.findViewById(R.id.col_1);
        View column2 = mView.findViewById(R.id.col_2);
        View column3 = mView.findViewById(R.id.col_3);
        View column4 = mView.findViewById(R.id.col_4);
        View column5 = mView.findViewById(R.id.col_5);
        View column6 = mView.findViewById(R.id.col_6);
        View column7 = mView.findViewById(R.id.col_7);
        View column8 = mView.findViewById(R.id.col_8);
        View column9 = mView.findViewById(R.id.col_9);
        View column10 = mView.findViewById(R.id.col_10);
        View column11 = mView.findViewById(R.id.col_11);
        View column12 = mView.findViewById(R.id.col_12);
        View column13 = mView.findViewById(R.id.col_13);
        View column14 = mView.findViewById(R.id.col_14);
        View column15 = mView.findViewById(R.id.col_15);
        View column16 = mView.findViewById(R.id.col_16);
        View column17 = mView.findViewById(R.id.col_17);
        View column18 = mView.findViewById(R.id.col_18);

        mColumns.add(column1);
        mColumns.add(column2);
        mColumns.add(column3);
        mColumns.add(column4);
        mColumns.add(column5);
        mColumns.add(column6);
        mColumns.add(column7);
        mColumns.add(column8);
        mColumns.add(column9);
        mColumns.add(column10);
        mColumns.add(column11);
        mColumns.add(column12);
        mColumns.add(column13);
        mColumns.add(column14);
        mColumns.add(column15);
        mColumns.add(column16);
        mColumns.add(column17);
        mColumns.add(column18);
        
        TextView text1 = (TextView) mView.findViewById(R.id.text_1);
        TextView text2 = (TextView) mView.findViewById(R.id.text_2);
        TextView text3 = (TextView) mView.findViewById(R.id.text_3);
        TextView text4 = (TextView) mView.findViewById(R.id.text_4);
        TextView text5 = (TextView) mView.findViewById(R.id.text_5);
        TextView text6 = (TextView) mView.findViewById(R.id.text_6);
        TextView text7 = (TextView) mView.findViewById(R.id.text_7);
        TextView text8 = (TextView) mView.findViewById(R.id.text_8);
        TextView text9 = (TextView) mView.findViewById(R.id.text_9);
        TextView text10 = (TextView) mView.findViewById(R.id.text_10);
        TextView text11 = (TextView) mView.findViewById(R.id.text_11);
        TextView text12 = (TextView) mView.findViewById(R.id.text_12);
        TextView text13 = (TextView) mView.findViewById(R.id.text_13);
        TextView text14 = (TextView) mView.findViewById(R.id.text_14);
        TextView text15 = (TextView) mView.findViewById(R.id.text_15);
        TextView text16 = (TextView) mView.findViewById(R.id.text_16);
        TextView text17 = (TextView) mView.findViewById(R.id.text_17);
        TextView text18 = (TextView) mView.findViewById(R.id.text_18);
        
        mTexts.add(text1);
        mTexts.add(text2);
        mTexts.add(text3);
        mTexts.add(text4);
        mTexts.add(text5);
        mTexts.add(text6);
        mTexts.add(text7);
        mTexts.add(text8);
        mTexts.add(text9);
        mTexts.add(text10);
        mTexts.add(text11);
        mTexts.add(text12);
        mTexts.add(text13);
        mTexts.add(text14);
        mTexts.add(text15);
        mTexts.add(text16);
        mTexts.add(text17);
        mTexts.add(text18);
    }
    
    /**
     * Fills the params in this order because the text size depends on the column count and the
     * text length depends on the text size.
     */
    public static DisplayParams getDisplayParams(final Context context,
            final SettingUtils settingUtils) {
        DisplayParams params = new DisplayParams();
        params.columnCount = settingUtils.getColumnCount();
        params.textSize = getTextSize(context, params.columnCount);
        params.textLength = getTextLength(context, params.textSize);
        return params;
    }

    @Deprecated
    public static int getColumnCount(final Context context, final int columnLevel) {
        int count;
        if (columnLevel == Constants.TEXT_LEVEL_SMALL) {
            count = context.getResources().getDimensionPixelSize(
                    R.dimen.read_content_column_count_small);
        } else if (columnLevel == Constants.TEXT_LEVEL_LARGE) {
            count = context.getResources().getDimensionPixelSize(
                    R.dimen.read_content_column_count_large);
        } else {
            count = context.getResources().getDimensionPixelSize(
                    R.dimen.read_content_column_count_medium);
        }
        return count;
    }
    
    public static float getTextSize(final Context context, final float columnCount) {
        float displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Each column gets 1.4 times the text size in width. Example: a 480 pixel wide display
        // with 10 columns gives 480 / 14 = 34.28, floored to 34 pixels.
        float textSize = (float) Math.floor(displayWidth / (columnCount * 1.4));
        
        Log.d("JDOE", "displayWidth: " + displayWidth);
        Log.d("JDOE", "textSize: " + textSize);
        
        return textSize;
    }
    
    public static int getTextLength(final Context context, final float textSize) {
        Resources res = context.getResources();
        float displayHeight = res.getDisplayMetrics().heightPixels;
        float actionBarHeight = res.getDimension(R.dimen.action_bar_height);
        float readInfoHeight = res.getDimension(R.dimen.read_info_layout_height);
        float readPanelPaddingTop = res.getDimension(R.dimen.read_panel_padding_top);
        float readPanelPaddingBottom = res.getDimension(R.dimen.read_panel_padding_bottom);
        
        // Usable height is the display height minus the action bar, two info rows and the panel's
        // top and bottom padding, divided by a line step of 1.2 text sizes. Example: height 800,
        // action bar 48, info row 24, paddings 8 each, text size 34 gives 688 / 40.8 = 16.86, so
        // 16 characters.
        int length = (int) FloatMath.floor((displayHeight - actionBarHeight - readInfoHeight * 2
                - readPanelPaddingTop - readPanelPaddingBottom) / (textSize * 1.2f));
        
        Log.d("JDOE", "displayHeight: " + displayHeight);
        Log.d("JDOE", "actionBarHeight: " + actionBarHeight);
        Log.d("JDOE", "length: " + length);
        
        return length;
    }
    
    /**
     * Unknown levels fall back to black.
     */
    public static int getTextColor(final Context context, final int level) {
        Resources res = context.getResources();
        int color;
        switch (level) {
        case Constants.TEXT_COLOR_BLACK: color = res.getColor(R.color.color_black); break;
        case Constants.TEXT_COLOR_WHITE: color = res.getColor(R.color.color_white); break;
        case Constants.TEXT_COLOR_DARK_GRAY: color = res.getColor(R.color.color_dark_gray); break;
        case Constants.TEXT_COLOR_LIGHT_GRAY: color = res.getColor(R.color.color_light_gray); break;
        case Constants.TEXT_COLOR_BLUE: color = res.getColor(R.color.color_dark_blue); break;
        case Constants.TEXT_COLOR_RED: color = res.getColor(R.color.color_dark_red); break;
        case Constants.TEXT_COLOR_ORANGE: color = res.getColor(R.color.color_orange); break;
        default: color = res.getColor(R.color.color_black); break;
        }
        return color;
    }

    /**
     * Unknown levels fall back to light yellow.
     */
    public static int getBackgroundColor(final Context context, final int level) {
        Resources res = context.getResources();
        int color;
        switch (level) {
        case Constants.BACKGROUND_COLOR_BLACK: color = res.getColor(R.color.color_black); break;
        case Constants.BACKGROUND_COLOR_WHITE: color = res.getColor(R.color.color_white); break;
        case Constants.BACKGROUND_COLOR_DARK_GRAY: color = res.getColor(R.color.color_dark_gray); break;
        case Constants.BACKGROUND_COLOR_LIGHT_GRAY: color = res.getColor(R.color.color_light_gray); break;
        case Constants.BACKGROUND_COLOR_LIGHT_YELLOW: color = res.getColor(R.color.color_light_yellow); break;
        case Constants.BACKGROUND_COLOR_LIGHT_BLUE: color = res.getColor(R.color.color_light_blue); break;
        case Constants.BACKGROUND_COLOR_LIGHT_GREEN: color = res.getColor(R.color.color_light_green); break;
        default: color = res.getColor(R.color.color_light_yellow); break;
        }
        return color;
    }
    
    /**
     * Only a display exactly 800 pixels high is classed as WVGA; every other size returns
     * RESOLUTION_UNKNOWN, and this method does not return RESOLUTION_WXGA.
     */
    public static int getResolutionType(final Context context) {
        int type = RESOLUTION_UNKNOWN;
        Resources res = context.getResources();
        int width = res.getDisplayMetrics().widthPixels;
        int height = res.getDisplayMetrics().heightPixels;
        
        Log.d("JDOE", "width: " + width);
        Log.d("JDOE", "height: " + height);
        
        if (height == 800) {
            type = RESOLUTION_WVGA;
        }
        
        return type;
    }
    
    /**
     * Holder filled by getDisplayParams: text size in pixels, characters per column and visible
     * column count.
     */
    public static class DisplayParams {
        public float textSize;
        public int textLength;
        public int columnCount;
    }

}
