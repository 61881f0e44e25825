/*
 * Lets the user pick a text level from 1 to 12 by typing or by dragging a seek bar, and on OK
 * stores a changed level through SettingUtils. The number field and the seek bar mirror each other
 * with an offset of one, because the bar starts at 0. The text watcher checks the typed value,
 * enables or disables OK and moves the bar, and the user's drags rewrite the text. The dialog is
 * built in onCreateDialog and shown from onWindowFirstFocused.
 */
package com.raldavik.bookreader.pdb2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldavik.bookreader.pdb2.BaseActivity;
import com.raldavik.bookreader.pdb2.R;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;

public class InputTextLevelDialog extends BaseActivity {

	private static final int DIALOG_INPUT = 0;

	private AlertDialog mInputDialog;
	private EditText mInput;
	private View mView;

	private int mLevelCount;
	private SeekBar mSeekBar;

	private SettingUtils mSettingUtils;

	private DialogInterface.OnClickListener mOnInputOkClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			int textLevel = Integer.parseInt(mInput.getText().toString());
			int currentLevel = mSettingUtils.getTextLevel();
			// Finishing without setResult leaves the Activity default of RESULT_CANCELED, so
			// choosing the current level looks like a cancel to the caller.
			if (textLevel != currentLevel) {
				mSettingUtils.setTextLevel(textLevel);
				setResult(RESULT_OK);
			}
			finish();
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

		// A fixed range, used for the hint, for the seek bar maximum and for the watcher's bounds.
		mLevelCount = 12;
		mSettingUtils = new SettingUtils(this);

		mView = getLayoutInflater().inflate(R.layout.directory_name_input, null);
		TextView hint = (TextView) mView.findViewById(R.id.hint);
		hint.setText(getString(R.string.text_input_text_size_hint, mLevelCount));

		mInput = (EditText) mView.findViewById(R.id.input_name);
		mInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mInputDialog != null) {
					final Button ok = mInputDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (TextUtils.isEmpty(s)) {
						ok.setEnabled(false);
					} else {
						try {
							int textLevel = Integer.parseInt(s.toString());
							// A level outside 1..12 disables OK. For example, "13" disables it,
							// and "5" enables it and moves the bar to progress 4.
							if (textLevel < 1 || textLevel > mLevelCount) {
								ok.setEnabled(false);
							} else {
								ok.setEnabled(true);
								mSeekBar.setEnabled(true);
								// This call reports fromUser false, so the seek bar listener does
								// not write back into the text.
								mSeekBar.setProgress(textLevel - 1);
							}
						} catch (NumberFormatException e) {
							ok.setEnabled(false);
						}
					}
				}
			}
		});

		mSeekBar = (SeekBar) mView.findViewById(R.id.progress);
		// The bar range 0..11 maps to levels 1..12.
		mSeekBar.setMax(mLevelCount - 1);
		mSeekBar.setVisibility(View.VISIBLE);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Progress 11 becomes "12". The text change reruns the watcher, which then
					// enables OK.
					final String number = String.valueOf(progress + 1);
					mInput.setText(number);
					mInput.setSelection(number.length());
				}
			}
		});

		// Set before the dialog exists, so the watcher skips this change. The stored level becomes
		// the text, and the bar position becomes current - 1.
		final int current = mSettingUtils.getTextLevel();
		mInput.setText(String.valueOf(current));
		mSeekBar.setProgress(current - 1);
	}

	@Override
	protected void onWindowFirstFocused() {
		showDialog(DIALOG_INPUT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_INPUT:
			mInputDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.text_input_text_size)
				.setView(mView)
				.setPositiveButton(R.string.text_ok, mOnInputOkClickListener)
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
	 * Used by the Cancel button and by the dialog being canceled.
	 */
	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
