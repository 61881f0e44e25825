package com.raldavik.bookreader.pdb2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldavik.bookreader.pdb2.provider.Constants;

/**
 * Class that provides a wrapper around SharedPreferences
 *
 */
public class SettingUtils {
    
    // preference keys
    /**
     * Preference name
     */
    public static final String PREF_NAME = "BookShelf";
    
    /**
     * Preference key used to hold the eBook directory name
     */
    public static final String PREF_DIRECTORY_NAME = "pref_directory_name";
    
    /**
     * Preference key used to hold the volume control status
     */
    public static final String PREF_VOLUME_CONTROL = "pref_volume_control";
    
    /**
     * Preference key used to hold the first launch status for list
     */
    public static final String PREF_FIRST_LAUNCH_LIST = "pref_first_launch_list";
    
    /**
     * Preference key used to hold the first launch status for read
     */
    public static final String PREF_FIRST_LAUNCH_READ = "pref_first_launch_read";
    
    /**
     * Preference key used to hold the first launch status for 89
     */
    public static final String PREF_FIRST_LAUNCH_89 = "pref_first_launch_89";
    
    /**
     * Preference key used to hold the last modified time of the eBook directory
     */
    public static final String PREF_LAST_MODIFIED = "pref_last_modified";
    
    /**
     * Preferences key used to hold the wake lock status. 
     */
    public static final String PREF_WAKE_LOCK = "pref_wake_lock";
    
    /**
     * Preferences key used to hold the background color status (day mode).
     */
    public static final String PREF_BACKGROUND_COLOR = "pref_background_color";
    
    /**
     * Preferences key used to hold the background color status (night mode).
     */
    public static final String PREF_BACKGROUND_COLOR_NIGHT = "pref_background_color_night";
    
    /**
     * Preferences key used to hold the text color status (day mode).
     */
    public static final String PREF_TEXT_COLOR = "pref_text_color";
    
    /**
     * Preferences key used to hold the text color status (night mode).
     */
    public static final String PREF_TEXT_COLOR_NIGHT = "pref_text_color_night";
    
    /**
     * Preferences key used to hold the text level status (day mode).
     */
    public static final String PREF_TEXT_LEVEL = "pref_text_level";
    
    /**
     * Preferences key used to hold the text level status (night mode).
     */
    public static final String PREF_TEXT_LEVEL_NIGHT = "pref_text_level_night";
    
    /**
     * Preferences key used to hold the color mode (day/night) status.
     */
    public static final String PREF_COLOR_MODE = "pref_color_mode";
    
    /**
     * Preferences key used to hold the list mode.
     */
    public static final String PREF_LIST_MODE = "pref_list_mode";
    
    /**
     * Preferences key used to hold the view mode.
     */
    public static final String PREF_VIEW_MODE = "pref_view_mode";
    
    /**
     * Preferences key used to hold the sort mode.
     */
    public static final String PREF_SORT_MODE = "pref_sort_mode";
    
    /**
     * Preferences key used to hold whether to display help or not.
     */
    public static final String PREF_SHOW_HELP = "pref_show_help";
    
    /**
     * Preferences key used to hold the the update history
     */
    public static final String PREF_UPDATE_HISTORY = "pref_update_history";
    
    /**
     * Preferences key used to hold the orientation value
     */
    public static final String PREF_ORIENTATION = "pref_orientation";
    
    // preference values
    
    /**
     * Default eBooks directory name
     */
    private static final String DEFAULT_DIRECTORY_NAME = "MyBooks/eBook";
    
    /**
     * Internal preferences storage
     */
    private SharedPreferences mPref;
    
    /**
     * Constructor
     * 
     * @param context the application context
     */
    public SettingUtils(Context context) {
        // Every instance opens the same "BookShelf" preference file, so a value written through
        // one instance is seen by all others in the process.
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Sets the first launch status for list
     * 
     * @param isFirstLaunch the first launch status for list
     */
    public void setFirstLaunchList(boolean isFirstLaunch) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(PREF_FIRST_LAUNCH_LIST, isFirstLaunch);
        // apply() updates memory at once and writes to disk in the background without reporting
        // failure. Every setter in this class writes this way.
        editor.apply();
    }

    /**
     * Returns the first launch status for list
     * 
     * @return the first launch status for list
     */
    public boolean isFirstLaunchList() {
        // An absent key reads as true, so first-launch state lasts until it is set to false.
        return mPref.getBoolean(PREF_FIRST_LAUNCH_LIST, true);
    }
    
    public void setFirstLaunchRead(boolean isFirstLaunch) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(PREF_FIRST_LAUNCH_READ, isFirstLaunch);
        editor.apply();
    }

    public boolean isFirstLaunchRead() {
        return mPref.getBoolean(PREF_FIRST_LAUNCH_READ, true);
    }
    public void setFirstLaunch89(boolean isFirstLaunch) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(PREF_FIRST_LAUNCH_89, isFirstLaunch);
        editor.apply();
    }

    public boolean isFirstLaunch89() {
        return mPref.getBoolean(PREF_FIRST_LAUNCH_89, true);
    }
    
    /**
     * The three modes go through one editor and are applied together, so a reader never sees a mix
     * of old and new values.
     */
    public void updateModes(int listMode, int viewMode, int sortMode) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_LIST_MODE, listMode);
        editor.putInt(PREF_VIEW_MODE, viewMode);
        editor.putInt(PREF_SORT_MODE, sortMode);
        editor.apply();
    }
    
    /**
     * Sets the list mode
     * 
     * @param mode the list mode
     */
    public void setListMode(int mode) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_LIST_MODE, mode);
        editor.apply();
    }
    
    /**
     * 마지막 사용자가 선택한 책리스트의 상태를 가져옵니다.
     * 
     * @return 마지막 사용자가 선택한 책리스트의 상태
     */
    public int getListMode() {
        return mPref.getInt(PREF_LIST_MODE, Constants.LIST_MODE_FILE);
    }
    
    /**
     * 책리스트의 뷰 상태를 설정합니다.
     * @param mode
     */
    public void setViewMode(int mode) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_VIEW_MODE, mode);
        editor.apply();
    }
    
    /**
     * 마지막 사용자가 선택한 뷰 상태를 가져옵니다.
     * @return 마지막 사용자가 선택한 뷰 상태
     */
    public int getViewMode() {
        // An unset view mode reads as 1, while unset list and sort modes read as 0.
        return mPref.getInt(PREF_VIEW_MODE, Constants.VIEW_MODE_BOOK_TITLE);
    }
    
    /**
     * 정렬 모드를 설정합니다.
     * @param mode 정렬 모드
     */
    public void setSortMode(int mode) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_SORT_MODE, mode);
        editor.apply();
    }
    
    /**
     * 마지막 사용자가 선택한 정렬 상태를 가져옵니다.
     * @return 마지막 사용자가 선택한 정렬 상태
     */
    public int getSortMode() {
        return mPref.getInt(PREF_SORT_MODE, Constants.SORT_MODE_FILE_NAME);
    }
    
    /**
     * Sets the last modified time
     * 
     * @param time the last modified time
     */
    public void setRepositoryLastModifiedTime(long time) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putLong(PREF_LAST_MODIFIED, time);
        editor.apply();
    }
    
    /**
     * Returns the last modified time
     * 
     * @return the last modified time
     */
    public long getRepositoryLastModifiedTime() {
        // Returns 0 until a time has been stored.
        return mPref.getLong(PREF_LAST_MODIFIED, 0);
    }
    
    /**
     * Sets whether to display help or not
     * 
     * @param isEnabled the status
     */
    public void setShowHelpEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(PREF_SHOW_HELP, isEnabled);
        editor.apply();
    }
    
    /**
     * Returns whether to display help or not
     * 
     * @return whether to display help or not
     */
    public boolean isShowHelpEnabled() {
        return mPref.getBoolean(PREF_SHOW_HELP, true);
    }
    
    /**
     * Sets the orientation
     * 
     * @param orientation the orientation
     */
    public void setOrientation(int orientation) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_ORIENTATION, orientation);
        editor.apply();
    }
    
    /**
     * Returns the orientation
     * 
     * @return the orientation
     */
    public int getOrientation() {
        return mPref.getInt(PREF_ORIENTATION, Constants.ORIENTATION_VERTICAL);
    }
    
    /**
     * Sets the day mode
     */
    public void setDayMode() {
        SharedPreferences.Editor editor = mPref.edit();
        // The color mode is stored as 0 for day and 1 for night.
        editor.putInt(PREF_COLOR_MODE, Constants.COLOR_MODE_DAY);
        editor.apply();
    }
    
    /**
     * Sets the night mode
     */
    public void setNightMode() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_COLOR_MODE, Constants.COLOR_MODE_NIGHT);
        editor.apply();
    }
    
    /**
     * Returns the color mode (day/night)
     * 
     * @return true if it's night mode, otherwise false
     */
    public boolean isNightMode() {
        // Any stored value other than 1, including an unset key, counts as day mode.
        return mPref.getInt(PREF_COLOR_MODE, Constants.COLOR_MODE_DAY) == Constants.COLOR_MODE_NIGHT;
    }
    
    /**
     * Returns the character count in a horizontal line
     * 
     * @return the character count in a horizontal line
     */
    public int getColumnCount() {
        // The level is taken from the current color mode, so switching modes can change the column
        // count.
        int textSize = getTextLevel();
        // Columns shrink as the level grows and are clamped to 7..18. For example, the default
        // level 7 gives 12, levels 0 and 1 both give 18, and any level of 12 or more gives 7.
        int columnCount = 19 - textSize;
        if (columnCount > Constants.COLUMN_COUNT_MAX) {
            columnCount = Constants.COLUMN_COUNT_MAX;
        } else if (columnCount < Constants.COLUMN_COUNT_MIN) {
            columnCount = Constants.COLUMN_COUNT_MIN;
        }

        return columnCount;
    }
    
    /**
     * Converts the stored text level to the new scale for day and night mode
     */
    public void updateTextLevel() {
        // Reads the old three-step value (0, 1 or 2) from the same key the new scale uses; an
        // unset key counts as 1.
        int textLevel = mPref.getInt(PREF_TEXT_LEVEL, Constants.TEXT_LEVEL_MEDIUM);
        int day;
        // The mapping is 0 to 4, 2 to 9, and anything else to 7. It is not idempotent: a value
        // already on the new scale, such as 4 or 9, also becomes 7. It must run only while the
        // stored value is still on the old scale.
        switch (textLevel) {
        case Constants.TEXT_LEVEL_SMALL:
            day = 4;
            break;
        case Constants.TEXT_LEVEL_LARGE:
            day = 9;
            break;
        default:
            day = 7;
            break;
        }
        // Both modes start from the converted day value, which overwrites any night level already
        // stored.
        setTextLevelDay(day);
        setTextLevelNight(day);
    }
    
    /**
     * Sets text size level
     * 
     * @param textLevel the text size level
     */
    public void setTextLevel(int textLevel) {
        // The level is written to the slot of the current color mode, so the mode must be switched
        // before setting a level meant for the other mode.
        if (isNightMode()) {
            setTextLevelNight(textLevel);
        } else {
            setTextLevelDay(textLevel);
        }
    }
    
    /**
     * Returns text size level
     * 
     * @return the text size level
     */
    public int getTextLevel() {
        return isNightMode() ? getTextLevelNight() : getTextLevelDay();
    }
    
    /**
     * Sets text size level (day)
     * 
     * @param textLevel the text size level
     */
    private void setTextLevelDay(int textLevel) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_TEXT_LEVEL, textLevel);
        editor.apply();
    }
    
    /**
     * Returns text size level (day)
     * 
     * @return the text size level
     */
    private int getTextLevelDay() {
        // An unset day or night level reads as 7, the same value updateTextLevel gives for the old
        // middle level.
        return mPref.getInt(PREF_TEXT_LEVEL, 7);
    }
    
    /**
     * Sets text size level (night)
     * 
     * @param textLevel the text size level
     */
    private void setTextLevelNight(int textLevel) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_TEXT_LEVEL_NIGHT, textLevel);
        editor.apply();
    }
    
    /**
     * Returns text size level (night)
     * 
     * @return the text size level
     */
    private int getTextLevelNight() {
        return mPref.getInt(PREF_TEXT_LEVEL_NIGHT, 7);
    }
    
    /**
     * Sets the text color
     * 
     * @param textColor the text color
     */
    public void setTextColor(int textColor) {
        // Day and night text colors are kept under separate keys, so setting one never changes the
        // other.
        if (isNightMode()) {
            setTextColorNight(textColor);
        } else {
            setTextColorDay(textColor);
        }
    }
    
    /**
     * Returns the text color
     * 
     * @return the text color
     */
    public int getTextColor() {
        return isNightMode() ? getTextColorNight() : getTextColorDay();
    }
    
    /**
     * Sets the text color (day)
     * 
     * @param textColor the text color
     */
    private void setTextColorDay(int textColor) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_TEXT_COLOR, textColor);
        editor.apply();
    }
    
    /**
     * Returns the text color (day)
     * 
     * @return the text color
     */
    private int getTextColorDay() {
        return mPref.getInt(PREF_TEXT_COLOR, Constants.TEXT_COLOR_BLACK);
    }
    
    /**
     * Sets the text color (night)
     * 
     * @param textColor the text color
     */
    private void setTextColorNight(int textColor) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_TEXT_COLOR_NIGHT, textColor);
        editor.apply();
    }
    
    /**
     * Returns the text color (night)
     * 
     * @return the text color
     */
    private int getTextColorNight() {
        return mPref.getInt(PREF_TEXT_COLOR_NIGHT, Constants.TEXT_COLOR_LIGHT_GRAY);
    }
    
    /**
     * Sets the background color
     * 
     * @param backgroundColor the background color
     */
    public void setBackgroundColor(int backgroundColor) {
        // Routed by the current color mode, like setTextColor. Day and night backgrounds are
        // stored apart.
        if (isNightMode()) {
            setBackgroundColorNight(backgroundColor);
        } else {
            setBackgroundColorDay(backgroundColor);
        }
    }
    
    /**
     * Returns the background color
     * 
     * @return the background color
     */
    public int getBackgroundColor() {
        return isNightMode() ? getBackgroundColorNight() : getBackgroundColorDay();
    }
    
    private void setBackgroundColorDay(int backgroundColor) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_BACKGROUND_COLOR, backgroundColor);
        editor.apply();
    }
    
    private int getBackgroundColorDay() {
        return mPref.getInt(PREF_BACKGROUND_COLOR, Constants.BACKGROUND_COLOR_LIGHT_YELLOW);
    }
    
    private void setBackgroundColorNight(int backgroundColor) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(PREF_BACKGROUND_COLOR_NIGHT, backgroundColor);
        editor.apply();
    }
    
    private int getBackgroundColorNight() {
        return mPref.getInt(PREF_BACKGROUND_COLOR_NIGHT, Constants.BACKGROUND_COLOR_BLACK);
    }
    
    /**
     * Sets the eBooks directory name
     * 
     * @param filename the eBooks directory name
     */
    public void setDirectoryName(String filename) {
        SharedPreferences.Editor editor = mPref.edit();
        // Passing null to putString removes the key, so getDirectoryName falls back to the default
        // afterwards.
        editor.putString(PREF_DIRECTORY_NAME, filename);
        editor.apply();
    }
    
    /**
     * Returns the eBooks directory name
     * 
     * @return the eBooks directory name
     */
    public String getDirectoryName() {
        // FileUtils appends this name as it is below external storage. It may contain separators
        // but must not end with one, because nested book paths are cut at the repository path
        // length plus one.
        return mPref.getString(PREF_DIRECTORY_NAME, DEFAULT_DIRECTORY_NAME);
    }
    
    /**
     * Sets the wake lock status
     * 
     * @param isEnabled the wake lock status
     */
    public void setWakeLockEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(PREF_WAKE_LOCK, isEnabled);
        editor.apply();
    }
    
    /**
     * Returns the wake lock status
     * @return the wake lock status
     */
    public boolean isWakeLockEnabled() {
        // An unset key reads as false, so the wake lock stays off until enabled.
        return mPref.getBoolean(PREF_WAKE_LOCK, false);
    }
    
    /**
     * Sets the status of volume control
     * 
     * @param isEnabled the status of volume control
     */
    public void setVolumeControlEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(PREF_VOLUME_CONTROL, isEnabled);
        editor.apply();
    }
    
    /**
     * Returns the status of volume control
     * @return the status of volume control
     */
    public boolean isVolumeControlEnabled() {
        // An unset key reads as true, so volume control is on until disabled.
        return mPref.getBoolean(PREF_VOLUME_CONTROL, true);
    }
}
