/*
 * Shows and edits the reader's settings. The nested SettingsFragment reads each value through
 * SettingUtils to fill in titles, summaries and checkboxes, and it writes the new value back when
 * its preference is clicked. The fragment stores the text-level, text-color and background-color
 * preferences in the activity's fields. Activity-side callbacks (dialog dismissal, activity
 * results) use those fields to refresh summaries, so the fragment's onCreate must run before the
 * callbacks do. Directory-name and view-mode changes reach the caller through setResult as two
 * boolean extras.
 */
package com.raldavik.bookreader.pdb2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.raldavik.bookreader.pdb2.dialog.DialogFactory;
import com.raldavik.bookreader.pdb2.dialog.InputDirectoryNameDialog;
import com.raldavik.bookreader.pdb2.dialog.InputTextLevelDialog;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;

public class SettingsActivity extends Activity {
	
	/**
	 * Request codes for the two input activities started by the fragment; onActivityResult uses
	 * them to tell the results apart.
	 */
	private static final int REQUEST_MODIFY_DIRECTORY_NAME = 0;
	private static final int REQUEST_MODIFY_TEXT_LEVEL = 1;
	
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_TEXT_COLOR = 0;
	private static final int DIALOG_BACKGROUND_COLOR = 1;
	private static final int DIALOG_UPDATE_HISTORY = 2;
	private static final int DIALOG_MANUAL = 3;
	
	/**
	 * Each flag is copied into the result built for the other change, so a later setResult call
	 * does not drop an earlier change.
	 */
	private boolean mDirectoryNameChanged = false;
	private boolean mViewModeChanged = false;
	
	private SettingUtils mSettingUtils;
	
	/**
	 * Assigned by SettingsFragment.onCreate and null until then.
	 */
	private Preference mPreferenceTextLevel;
	private Preference mPreferenceTextColor;
	private Preference mPreferenceBackgroundColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) actionBar.setTitle(R.string.text_settings);
		
		mSettingUtils = new SettingUtils(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean select = false;
		switch (item.getItemId()) {
		case R.id.menu_help:
			showDialog(DIALOG_MANUAL);
			select = true;
			break;
		}
		return select;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled input leaves the previous result and summaries
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_MODIFY_DIRECTORY_NAME) {
				mDirectoryNameChanged = true;
				
				// setResult replaces any earlier result, so both flags are written. For example,
				// if view mode was toggled first, mViewModeChanged is true and stays true in this
				// new result.
				Intent result = new Intent();
				result.putExtra(SettingUtils.PREF_DIRECTORY_NAME, true);
				result.putExtra(SettingUtils.PREF_VIEW_MODE, mViewModeChanged);
				setResult(RESULT_OK, result);
			} else if (requestCode == REQUEST_MODIFY_TEXT_LEVEL) {
				// The summary is re-read from SettingUtils rather than taken from the returned
				// data.
				mPreferenceTextLevel.setSummary(String.valueOf(mSettingUtils.getTextLevel()));
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_TEXT_COLOR:
			// The dismiss listener is attached when the dialog is built, so it runs on every later
			// dismissal of that dialog id.
			dialog = DialogFactory.getTextColorDialog(this, DIALOG_TEXT_COLOR);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Refreshes the summary on every dismissal, whether or not the color changed.
					mPreferenceTextColor.setSummary(getTextColorStringId(mSettingUtils));
				}
			});
			break;
		case DIALOG_BACKGROUND_COLOR:
			dialog = DialogFactory.getBackgroundColorDialog(this, DIALOG_BACKGROUND_COLOR);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mPreferenceBackgroundColor.setSummary(getBackgroundColorStringId(mSettingUtils));
				}
			});
			break;
		case DIALOG_UPDATE_HISTORY:
			dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.text_update_history)
						.setMessage(R.string.update_history)
						.setNeutralButton(R.string.text_ok, null)
						.create();
			break;
		case DIALOG_MANUAL:
			dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.text_user_manual)
						.setMessage(R.string.user_manual_list)
						.setNeutralButton(R.string.text_ok, null)
						.create();
			break;
		}
		
		// Ids with no case here fall through to the framework default.
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Maps stored text color 0..6 to a label; any other value shows as black.
	 */
	private int getTextColorStringId(SettingUtils settingUtils) {
		int stringId;
		
		switch (settingUtils.getTextColor()) {
		case Constants.TEXT_COLOR_BLACK:
			stringId = R.string.text_color_black;
			break;
		case Constants.TEXT_COLOR_WHITE:
			stringId = R.string.text_color_white;
			break;
		case Constants.TEXT_COLOR_DARK_GRAY:
			stringId = R.string.text_color_dark_gray;
			break;
		case Constants.TEXT_COLOR_LIGHT_GRAY:
			stringId = R.string.text_color_light_gray;
			break;
		case Constants.TEXT_COLOR_BLUE:
			// The blue and red constants map to the dark-blue and dark-red labels.
			stringId = R.string.text_color_dark_blue;
			break;
		case Constants.TEXT_COLOR_RED:
			stringId = R.string.text_color_dark_red;
			break;
		case Constants.TEXT_COLOR_ORANGE:
			stringId = R.string.text_color_orange;
			break;
		default:
			stringId = R.string.text_color_black;
			break;
		}
		
		return stringId;
	}
	
	/**
	 * Maps the stored background color to a label, reusing the text_color_* strings, and shows any
	 * unknown value as black.
	 */
	private int getBackgroundColorStringId(SettingUtils settingUtils) {
		int stringId;
		
		switch (settingUtils.getBackgroundColor()) {
		case Constants.BACKGROUND_COLOR_BLACK:
			stringId = R.string.text_color_black;
			break;
		case Constants.BACKGROUND_COLOR_WHITE:
			stringId = R.string.text_color_white;
			break;
		case Constants.BACKGROUND_COLOR_DARK_GRAY:
			stringId = R.string.text_color_dark_gray;
			break;
		case Constants.BACKGROUND_COLOR_LIGHT_GRAY:
			stringId = R.string.text_color_light_gray;
			break;
		case Constants.BACKGROUND_COLOR_LIGHT_YELLOW:
			stringId = R.string.text_color_light_yellow;
			break;
		case Constants.BACKGROUND_COLOR_LIGHT_BLUE:
			stringId = R.string.text_color_light_blue;
			break;
		case Constants.BACKGROUND_COLOR_LIGHT_GREEN:
			stringId = R.string.text_color_light_green;
			break;
		default:
			stringId = R.string.text_color_black;
			break;
		}
		
		return stringId;
	}
	
	/**
	 * Builds the preference list from XML and handles its clicks. Some preferences change state at
	 * once, while others open a dialog or an input activity owned by SettingsActivity.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		
		private SettingUtils mSettingUtils;
		
		private Preference mPreferenceDirectoryName;
		private Preference mPreferenceViewMode;
		private Preference mPreferenceColorMode;
		private Preference mPreferenceOrientation;
		private Preference mPreferenceUpdateHistory;
		private CheckBoxPreference mPreferenceKeepScreenOn;
		private CheckBoxPreference mPreferenceVolumeControl;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Must come before the findPreference calls below, which look up preferences from this
			// inflated hierarchy.
			addPreferencesFromResource(R.xml.settings);
			
			// Assumes the host activity is a SettingsActivity, because its private fields and
			// helpers are used directly.
			SettingsActivity activity = (SettingsActivity) getActivity();
			
			mSettingUtils = new SettingUtils(activity);
			
			mPreferenceUpdateHistory = findPreference(SettingUtils.PREF_UPDATE_HISTORY);
			
			mPreferenceOrientation = findPreference(SettingUtils.PREF_ORIENTATION);
			// Any orientation other than horizontal is shown as vertical.
			mPreferenceOrientation.setSummary(
					mSettingUtils.getOrientation() == Constants.ORIENTATION_HORIZONTAL
					? R.string.text_orientation_horizontal
						: R.string.text_orientation_vertical);
			
			// Stored on the activity so onActivityResult and the dialog dismiss listeners can
			// update this summary later.
			activity.mPreferenceTextLevel = findPreference(SettingUtils.PREF_TEXT_LEVEL);
			activity.mPreferenceTextLevel.setSummary(String.valueOf(mSettingUtils.getTextLevel()));
			
			mPreferenceColorMode = findPreference(SettingUtils.PREF_COLOR_MODE);
			// Color mode shows the current mode in its title; the other preferences show their
			// value in the summary.
			mPreferenceColorMode.setTitle(
					mSettingUtils.isNightMode()
					? R.string.text_color_mode_night
						: R.string.text_color_mode_day);
			
			activity.mPreferenceTextColor = findPreference(SettingUtils.PREF_TEXT_COLOR);
			activity.mPreferenceTextColor.setSummary(activity.getTextColorStringId(mSettingUtils));
			
			activity.mPreferenceBackgroundColor = findPreference(SettingUtils.PREF_BACKGROUND_COLOR);
			activity.mPreferenceBackgroundColor.setSummary(activity.getBackgroundColorStringId(mSettingUtils));
			
			mPreferenceDirectoryName = findPreference(SettingUtils.PREF_DIRECTORY_NAME);
			
			mPreferenceViewMode = findPreference(SettingUtils.PREF_VIEW_MODE);
			mPreferenceViewMode.setSummary(
					mSettingUtils.getViewMode() == Constants.VIEW_MODE_FILE_NAME
					? R.string.text_file_name
						: R.string.text_book_title);
			
			mPreferenceKeepScreenOn = (CheckBoxPreference) findPreference(SettingUtils.PREF_WAKE_LOCK);
			mPreferenceKeepScreenOn.setChecked(mSettingUtils.isWakeLockEnabled());
			
			mPreferenceVolumeControl = (CheckBoxPreference) findPreference(SettingUtils.PREF_VOLUME_CONTROL);
			mPreferenceVolumeControl.setChecked(mSettingUtils.isVolumeControlEnabled());
			// Volume control can be changed only in vertical orientation; the orientation click
			// handler keeps this in step.
			mPreferenceVolumeControl.setEnabled(
					mSettingUtils.getOrientation() == Constants.ORIENTATION_VERTICAL);
		}
		
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			// Returning true marks the click as handled. Branches that leave result false also
			// pass the click to the superclass below.
			boolean result = false;
			
			SettingsActivity activity = (SettingsActivity) getActivity();
			
			if (preference == mPreferenceDirectoryName) {
				// modify directory name
				Intent intent = new Intent(activity, InputDirectoryNameDialog.class);
				activity.startActivityForResult(intent, REQUEST_MODIFY_DIRECTORY_NAME);
				result = true;
			} else if (preference == mPreferenceViewMode) {
				// change view mode
				if (mSettingUtils.getViewMode() == Constants.VIEW_MODE_FILE_NAME) {
					mPreferenceViewMode.setSummary(R.string.text_book_title);
					mSettingUtils.setViewMode(Constants.VIEW_MODE_BOOK_TITLE);
				} else {
					mPreferenceViewMode.setSummary(R.string.text_file_name);
					mSettingUtils.setViewMode(Constants.VIEW_MODE_FILE_NAME);
				}
				
				// Records the change and rewrites the result with the directory flag too,
				// mirroring onActivityResult.
				activity.mViewModeChanged = true;
				
				Intent intent = new Intent();
				intent.putExtra(SettingUtils.PREF_VIEW_MODE, true);
				intent.putExtra(SettingUtils.PREF_DIRECTORY_NAME, activity.mDirectoryNameChanged);
				activity.setResult(RESULT_OK, intent);
				
				result = true;
			} else if (preference == mPreferenceColorMode) {
				if (mSettingUtils.isNightMode()) {
					mSettingUtils.setDayMode();
					mPreferenceColorMode.setTitle(R.string.text_color_mode_day);
				} else {
					mSettingUtils.setNightMode();
					mPreferenceColorMode.setTitle(R.string.text_color_mode_night);
				}
				
				// After the mode switch, all three summaries are reloaded so they show what
				// SettingUtils now returns.
				activity.mPreferenceTextLevel.setSummary(String.valueOf(mSettingUtils.getTextLevel()));
				activity.mPreferenceTextColor.setSummary(activity.getTextColorStringId(mSettingUtils));
				activity.mPreferenceBackgroundColor.setSummary(activity.getBackgroundColorStringId(mSettingUtils));
			} else if (preference == activity.mPreferenceTextLevel) {
				Intent intent = new Intent(activity, InputTextLevelDialog.class);
				activity.startActivityForResult(intent, REQUEST_MODIFY_TEXT_LEVEL);
				result = true;
			} else if (preference == activity.mPreferenceTextColor) {
				activity.showDialog(DIALOG_TEXT_COLOR);
				result = true;
			} else if (preference == activity.mPreferenceBackgroundColor) {
				activity.showDialog(DIALOG_BACKGROUND_COLOR);
				result = true;
			} else if (preference == mPreferenceOrientation) {
				// Flipping orientation also flips whether volume control is enabled. For example,
				// horizontal becomes vertical and volume control becomes enabled.
				if (mSettingUtils.getOrientation() == Constants.ORIENTATION_HORIZONTAL) {
					mPreferenceOrientation.setSummary(R.string.text_orientation_vertical);
					mPreferenceVolumeControl.setEnabled(true);
					mSettingUtils.setOrientation(Constants.ORIENTATION_VERTICAL);
				} else {
					mPreferenceOrientation.setSummary(R.string.text_orientation_horizontal);
					mPreferenceVolumeControl.setEnabled(false);
					mSettingUtils.setOrientation(Constants.ORIENTATION_HORIZONTAL);
				}
			} else if (preference == mPreferenceUpdateHistory) {
				activity.showDialog(DIALOG_UPDATE_HISTORY);
			} else if (preference == mPreferenceKeepScreenOn) {
				// The new checkbox state and stored value are both the inverse of the stored
				// value, not of the checkbox's own state.
				if (mSettingUtils.isWakeLockEnabled()) {
					mPreferenceKeepScreenOn.setChecked(false);
					mSettingUtils.setWakeLockEnabled(false);
				} else {
					mPreferenceKeepScreenOn.setChecked(true);
					mSettingUtils.setWakeLockEnabled(true);
				}
			} else if (preference == mPreferenceVolumeControl) {
				// Toggled the same way as keep-screen-on, from the stored value.
				if (mSettingUtils.isVolumeControlEnabled()) {
					mPreferenceVolumeControl.setChecked(false);
					mSettingUtils.setVolumeControlEnabled(false);
				} else {
					mPreferenceVolumeControl.setChecked(true);
					mSettingUtils.setVolumeControlEnabled(true);
				}
			}
			
			if (!result) result = super.onPreferenceTreeClick(preferenceScreen, preference);
			
			return result;
		}
	}
}
