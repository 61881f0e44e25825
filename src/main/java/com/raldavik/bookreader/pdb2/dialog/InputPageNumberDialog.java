/*
 * Asks for a page number between 1 and the count passed in EXTRA_PAGE_COUNT. It returns the number
 * in EXTRA_PAGE_NUMBER with RESULT_OK, or finishes with RESULT_CANCELED. A number field and a seek
 * bar in the reused directory_name_input layout mirror each other. The text watcher validates the
 * typed number, enables or disables OK and moves the bar, while the user's drags on the bar
 * rewrite the text. The dialog is built in onCreateDialog and shown from onWindowFirstFocused.
 */
package com.raldavik.bookreader.pdb2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class InputPageNumberDialog extends BaseActivity {

	private static final int DIALOG_INPUT = 0;

	private AlertDialog mInputDialog;
	private EditText mInput;
	private View mView;

	/**
	 * Defaults to 0 when the extra is missing, and then no typed number passes the 1..mPageCount
	 * check.
	 */
	private int mPageCount;
	private SeekBar mSeekBar;

	private DialogInterface.OnClickListener mOnInputOkClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The text is either the value the watcher last accepted or the initial
			// EXTRA_PAGE_NUMBER, if the user never edited the field.
			int pageNumber = Integer.parseInt(mInput.getText().toString());
			Intent data = new Intent();
			data.putExtra(EXTRA_PAGE_NUMBER, pageNumber);
			setResult(RESULT_OK, data);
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

		mPageCount = getIntent().getIntExtra(EXTRA_PAGE_COUNT, 0);

		mView = getLayoutInflater().inflate(R.layout.directory_name_input, null);
		TextView hint = (TextView) mView.findViewById(R.id.hint);
		hint.setText(getString(R.string.text_input_page_number_hint, mPageCount));

		mInput = (EditText) mView.findViewById(R.id.input_name);
		// The keyboard is numeric, so the NumberFormatException branch below mostly catches digit
		// strings too long for an int, such as "9999999999".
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
							int pageNumber = Integer.parseInt(s.toString());
							// With 250 pages, "300" or "0" disables OK and leaves the bar where it
							// is, while "42" enables OK and moves the bar to 42.
							if (pageNumber < 1 || pageNumber > mPageCount) {
								ok.setEnabled(false);
							} else {
								ok.setEnabled(true);
								mSeekBar.setEnabled(true);
								// This comparison, together with the fromUser check in the seek
								// bar listener, keeps the text and the bar from updating each
								// other in a loop.
								if (mSeekBar.getProgress() != pageNumber) {
									mSeekBar.setProgress(pageNumber);
								}
							}
						} catch (NumberFormatException e) {
							ok.setEnabled(false);
						}
					}
				}
			}
		});

		mSeekBar = (SeekBar) mView.findViewById(R.id.progress);
		// Progress equals the page number directly, so the bar can also reach 0. Dragging there
		// writes "0", which the watcher rejects.
		mSeekBar.setMax(mPageCount);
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
				// A programmatic setProgress from the watcher arrives with fromUser false and is
				// ignored here.
				if (fromUser) {
					final String number = String.valueOf(progress);
					mInput.setText(number);
					mInput.setSelection(number.length());
				}
			}
		});

		// Set before the dialog exists, so the watcher skips this change and OK starts enabled
		// whatever this value is.
		final int current = getIntent().getIntExtra(EXTRA_PAGE_NUMBER, 0);
		mInput.setText(String.valueOf(current));
		mSeekBar.setProgress(current);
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
				.setTitle(R.string.text_input_page_number)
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
