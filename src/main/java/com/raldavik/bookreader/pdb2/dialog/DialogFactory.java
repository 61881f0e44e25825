/*
 * Builds three single-choice dialogs, for text size, text color and background color, that write
 * the picked option to SettingUtils. Each method reads the current setting to mark the checked
 * row. On a tap it stores the matching constant only when it differs from that value, then
 * dismisses the dialog and calls removeDialog with the caller's id. Removing it drops the
 * activity's cached managed dialog, so the next showDialog for that id builds a fresh one with the
 * then-current setting checked.
 */
package com.raldavik.bookreader.pdb2.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.raldavik.bookreader.pdb2.R;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;

/**
 * Holds only static methods; each dialog is tied to the Activity passed in, which supplies the
 * strings and owns the dialog.
 */
public class DialogFactory {

	/**
	 * dialogId must be the id the activity used in showDialog, or removeDialog discards nothing.
	 */
	public static Dialog getTextSizeDialog(final Activity activity,
			final int dialogId) {
		// Item order must match the case numbers below: 0 small, 1 medium, 2 large.
		final String[] items = {
				activity.getString(R.string.text_text_size_small),
				activity.getString(R.string.text_text_size_medium),
				activity.getString(R.string.text_text_size_large) };
		final SettingUtils settingUtils = new SettingUtils(activity);
		// The stored level is passed straight in as the checked position, so the right row is
		// marked only when the level constants equal their row indexes.
		final int currentLevel = settingUtils.getTextLevel();
		final Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.text_text_size)
				.setSingleChoiceItems(items, currentLevel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// currentLevel is the value captured when the dialog was
									// built. Tapping the already-checked row writes nothing but
									// still closes the dialog.
									if (currentLevel != Constants.TEXT_LEVEL_SMALL) {
										settingUtils
												.setTextLevel(Constants.TEXT_LEVEL_SMALL);
									}
									break;
								case 1:
									if (currentLevel != Constants.TEXT_LEVEL_MEDIUM) {
										settingUtils
												.setTextLevel(Constants.TEXT_LEVEL_MEDIUM);
									}
									break;
								case 2:
									if (currentLevel != Constants.TEXT_LEVEL_LARGE) {
										settingUtils
												.setTextLevel(Constants.TEXT_LEVEL_LARGE);
									}
									break;
								}
								// For example, picking row 2 while the level is small stores
								// TEXT_LEVEL_LARGE, then closes and discards the dialog.
								dialog.dismiss();
								activity.removeDialog(dialogId);
							}
						}).create();

		return dialog;
	}

	public static Dialog getTextColorDialog(final Activity activity,
			final int dialogId) {
		// Rows 0 to 3 are shared with the background list; rows 4 to 6 here are dark blue, dark
		// red and orange.
		final String[] items = {
				activity.getString(R.string.text_color_black),
				activity.getString(R.string.text_color_white),
				activity.getString(R.string.text_color_dark_gray),
				activity.getString(R.string.text_color_light_gray),
				activity.getString(R.string.text_color_dark_blue),
				activity.getString(R.string.text_color_dark_red),
				activity.getString(R.string.text_color_orange) };
		final SettingUtils settingUtils = new SettingUtils(activity);
		// As with the text level, the stored color is used directly as the row index.
		final int currentColor = settingUtils.getTextColor();
		final Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.text_text_color)
				.setSingleChoiceItems(items, currentColor,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Seven items give which values 0 to 6, and each case maps one row
								// to one TEXT_COLOR constant.
								switch (which) {
								case 0:
									if (currentColor != Constants.TEXT_COLOR_BLACK) {
										settingUtils
												.setTextColor(Constants.TEXT_COLOR_BLACK);
									}
									break;
								case 1:
									if (currentColor != Constants.TEXT_COLOR_WHITE) {
										settingUtils
												.setTextColor(Constants.TEXT_COLOR_WHITE);
									}
									break;
								case 2:
									if (currentColor != Constants.TEXT_COLOR_DARK_GRAY) {
										settingUtils
												.setTextColor(Constants.TEXT_COLOR_DARK_GRAY);
									}
									break;
								case 3:
									if (currentColor != Constants.TEXT_COLOR_LIGHT_GRAY) {
										settingUtils
												.setTextColor(Constants.TEXT_COLOR_LIGHT_GRAY);
									}
									break;
								case 4:
									if (currentColor != Constants.TEXT_COLOR_BLUE) {
										settingUtils
												.setTextColor(Constants.TEXT_COLOR_BLUE);
									}
									break;
								case 5:
									if (currentColor != Constants.TEXT_COLOR_RED) {
										settingUtils
												.setTextColor(Constants.TEXT_COLOR_RED);
									}
									break;
								case 6:
									if (currentColor != Constants.TEXT_COLOR_ORANGE) {
										settingUtils
												.setTextColor(Constants.TEXT_COLOR_ORANGE);
									}
									break;
								}
								dialog.dismiss();
								activity.removeDialog(dialogId);
							}
						}).create();

		return dialog;
	}

	public static Dialog getBackgroundColorDialog(final Activity activity,
			final int dialogId) {
		// Rows 4 to 6 differ from the text color list: light yellow, light blue and light green.
		final String[] items = {
				activity.getString(R.string.text_color_black),
				activity.getString(R.string.text_color_white),
				activity.getString(R.string.text_color_dark_gray),
				activity.getString(R.string.text_color_light_gray),
				activity.getString(R.string.text_color_light_yellow),
				activity.getString(R.string.text_color_light_blue),
				activity.getString(R.string.text_color_light_green) };
		final SettingUtils settingUtils = new SettingUtils(activity);
		// This value is used as the checked row, so background color values must follow this row
		// order.
		final int currentColor = settingUtils.getBackgroundColor();
		final Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.text_background_color)
				.setSingleChoiceItems(items, currentColor,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// As in the other two dialogs, a row equal to the captured current
								// color writes nothing.
								switch (which) {
								case 0:
									if (currentColor != Constants.BACKGROUND_COLOR_BLACK) {
										settingUtils
												.setBackgroundColor(Constants.BACKGROUND_COLOR_BLACK);
									}
									break;
								case 1:
									if (currentColor != Constants.BACKGROUND_COLOR_WHITE) {
										settingUtils
												.setBackgroundColor(Constants.BACKGROUND_COLOR_WHITE);
									}
									break;
								case 2:
									if (currentColor != Constants.BACKGROUND_COLOR_DARK_GRAY) {
										settingUtils
												.setBackgroundColor(Constants.BACKGROUND_COLOR_DARK_GRAY);
									}
									break;
								case 3:
									if (currentColor != Constants.BACKGROUND_COLOR_LIGHT_GRAY) {
										settingUtils
												.setBackgroundColor(Constants.BACKGROUND_COLOR_LIGHT_GRAY);
									}
									break;
								case 4:
									if (currentColor != Constants.BACKGROUND_COLOR_LIGHT_YELLOW) {
										settingUtils
												.setBackgroundColor(Constants.BACKGROUND_COLOR_LIGHT_YELLOW);
									}
									break;
								case 5:
									if (currentColor != Constants.BACKGROUND_COLOR_LIGHT_BLUE) {
										settingUtils
												.setBackgroundColor(Constants.BACKGROUND_COLOR_LIGHT_BLUE);
									}
									break;
								case 6:
									if (currentColor != Constants.BACKGROUND_COLOR_LIGHT_GREEN) {
										settingUtils
												.setBackgroundColor(Constants.BACKGROUND_COLOR_LIGHT_GREEN);
									}
									break;
								}
								// The same close-and-discard step as the other two dialogs.
								dialog.dismiss();
								activity.removeDialog(dialogId);
							}
						}).create();

		return dialog;
	}
}
