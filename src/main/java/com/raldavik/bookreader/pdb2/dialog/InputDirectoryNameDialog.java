/*
 * Asks the user for a directory name, prefilled from SettingUtils, and on OK saves a changed name
 * back there and finishes with RESULT_OK; other exits go through cancel() with RESULT_CANCELED.
 * onCreate builds the input view and records the original name, onWindowFirstFocused shows the
 * dialog, and onCreateDialog wraps that view in an AlertDialog with OK, Select and Cancel buttons.
 * Select opens ListDirectoriesActivity, and onActivityResult copies the chosen path into the field
 * and shows the dialog again.
 */
package com.raldavik.bookreader.pdb2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.raldavik.bookreader.pdb2.BaseActivity;
import com.raldavik.bookreader.pdb2.ListDirectoriesActivity;
import com.raldavik.bookreader.pdb2.R;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;

import java.io.File;

public class InputDirectoryNameDialog extends BaseActivity {

	/**
	 * The dialog id and the request code belong to separate namespaces, so both being 0 does not
	 * clash.
	 */
	private static final int DIALOG_INPUT = 0;
	private static final int REQUEST_SELECT_DIRECTORY = 0;

	private AlertDialog mInputDialog;
	private EditText mInput;
	private View mView;

	/**
	 * Compared against the edited text on OK to tell whether anything changed.
	 */
	private CharSequence mOriginalName;

	private SettingUtils mSettingUtils;

	private DialogInterface.OnClickListener mOnInputOkClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String newName = mInput.getText().toString();
			if (!TextUtils.isEmpty(newName)) {
				// Only one trailing separator is removed: "/sdcard/books/" becomes
				// "/sdcard/books", while "books//" still ends in one slash.
				if (newName.endsWith(File.separator)) {
					newName = newName.substring(0, newName.length() - 1);
				}
				// An unchanged name, or one that was only a separator, counts as a cancel, so the
				// caller gets RESULT_CANCELED.
				if (!TextUtils.isEmpty(newName) && !newName.equals(mOriginalName)) {
					mSettingUtils.setDirectoryName(newName);
					setResult(RESULT_OK);
					finish();
				} else {
					cancel();
				}
			} else {
				cancel();
			}
		}
	};

	private DialogInterface.OnClickListener mOnInputSelectClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Clicking a dialog button dismisses the dialog, which is why onActivityResult has to
			// show it again.
			Intent intent = new Intent(InputDirectoryNameDialog.this, ListDirectoriesActivity.class);
			startActivityForResult(intent, REQUEST_SELECT_DIRECTORY);
		}
	};

	private DialogInterface.OnClickListener mOnInputCancelClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			cancel();
		}
	};

	private DialogInterface.OnCancelListener mOnInputCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mView = getLayoutInflater().inflate(R.layout.directory_name_input, null);

		mInput = (EditText) mView.findViewById(R.id.input_name);
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Skipped while the dialog does not exist yet, as for the prefill in onCreate.
				// After that, an empty field disables OK and any text re-enables it.
				if (mInputDialog != null) {
					final Button ok = mInputDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (TextUtils.isEmpty(s)) {
						ok.setEnabled(false);
					} else {
						ok.setEnabled(true);
					}
				}
			}
		});

		mSettingUtils = new SettingUtils(this);
		mOriginalName = mSettingUtils.getDirectoryName();
		mInput.setText(mOriginalName);
		// The cursor goes to the end of the prefilled name, so typing appends to it.
		mInput.setSelection(mOriginalName.length());
	}

	@Override
	protected void onWindowFirstFocused() {
		showDialog(DIALOG_INPUT);
	}

	@Override
	protected void onDestroy() {
		// Runs whenever this activity is destroyed, whether or not a name was saved.
		if (mSettingUtils.isFirstLaunchList()) {
			mSettingUtils.setFirstLaunchList(false);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_DIRECTORY
				&& resultCode == RESULT_OK
				&& data != null) {
			String path = data.getStringExtra(EXTRA_FILE_NAME);
			try {
				// Places the cursor after the chosen path. If that throws, the fallback sets the
				// text without moving the cursor.
				mInput.setText(path);
				mInput.setSelection(path.length());
			} catch (Exception e) {
				mInput.setText(path);
			}
		}
		// Called for every result, including a canceled pick, so the dialog comes back after the
		// picker closes.
		showDialog(DIALOG_INPUT);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_INPUT:
			// Activity.showDialog builds each id through this method once and then reuses the
			// instance. mInputDialog is therefore assigned once and stays the dialog the text
			// watcher refers to.
			mInputDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.text_input_directory_name)
				.setView(mView)
				.setPositiveButton(R.string.text_ok, mOnInputOkClickListener)
				.setNeutralButton(R.string.text_select, mOnInputSelectClickListener)
				.setNegativeButton(R.string.text_cancel, mOnInputCancelClickListener)
				.setOnCancelListener(mOnInputCancelListener)
				.create();
			dialog = mInputDialog;
			break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Shared by the Cancel button, by the dialog being canceled (for example with Back), and by an
	 * OK that brings nothing new.
	 */
	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
