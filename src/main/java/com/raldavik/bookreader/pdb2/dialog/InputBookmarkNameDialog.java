/*
 * Asks for a bookmark name and returns it to the caller. onCreate inflates the input view and
 * prefills it from the chapter, page and line extras, and the dialog is shown when the window
 * first gains focus. A text watcher keeps OK disabled while the field is empty. OK returns the
 * text under EXTRA_BOOKMARK_NAME with RESULT_OK, while Cancel or the back key returns
 * RESULT_CANCELED; every path finishes the activity.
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
import android.widget.TextView;

import com.raldavik.bookreader.pdb2.BaseActivity;
import com.raldavik.bookreader.pdb2.R;

// ブックマーク名の入力ダイアログ
public class InputBookmarkNameDialog extends BaseActivity {

	// ダイアログの種類
	private static final int DIALOG_INPUT = 0;

	private View mView;
	private EditText mInput;
	private AlertDialog mInputDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view is made before the dialog so that setText below can fill it; onCreateDialog
		// attaches it later.
		mView = getLayoutInflater().inflate(R.layout.directory_name_input,
				null);
		((TextView) mView.findViewById(R.id.hint))
				.setText(R.string.text_input_bookmark_name_hint);

		mInput = (EditText) mView.findViewById(R.id.input_name);
		mInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The watcher already fires for the setText at the end of onCreate, before any
				// dialog exists, hence the null check.
				if (mInputDialog != null) {
					final Button ok = mInputDialog
							.getButton(DialogInterface.BUTTON_POSITIVE);
					if (!TextUtils.isEmpty(s)) {
						ok.setEnabled(true);
					} else {
						ok.setEnabled(false);
					}
				}
			}
		});

		final Intent intent = getIntent();
		// The chapter index is zero-based and is shown plus one; missing extras default to 0.
		final int chapterIndex = intent.getIntExtra(EXTRA_CHAPTER_INDEX, 0);
		final int pageNumber = intent.getIntExtra(EXTRA_PAGE_NUMBER, 0);
		final int lineNumber = intent.getIntExtra(EXTRA_LINE_NUMBER, 0);
		String defaultName = getString(R.string.text_chapter_number,
				chapterIndex + 1);
		// Page wins over line. For example, chapter index 2 with page 5 gives the chapter 3
		// string, a comma, then the page 5 string; with both at zero only the chapter part
		// remains.
		if (pageNumber > 0) {
			defaultName += ", "
					+ getString(R.string.text_page_number, pageNumber);
		} else if (lineNumber > 0) {
			defaultName += ", "
					+ getString(R.string.text_line_number, lineNumber);
		}
		mInput.setText(defaultName);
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
			// Kept in a field so the text watcher can reach the OK button.
			mInputDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.text_input_bookmark_name)
					.setView(mView)
					.setPositiveButton(R.string.text_ok, mOnInputOkClickListener)
					.setNegativeButton(R.string.text_cancel,
							mOnInputCancelClickListener)
					.setOnCancelListener(mOnInputCancelListener).create();
			dialog = mInputDialog;
			break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private DialogInterface.OnClickListener mOnInputOkClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final Intent data = new Intent();
			data.putExtra(EXTRA_BOOKMARK_NAME, mInput.getText().toString());
			setResult(RESULT_OK, data);
			finish();
		}
	};

	private DialogInterface.OnClickListener mOnInputCancelClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The Cancel button and a back-key cancel share one path through cancel().
			cancel();
		}
	};

	private DialogInterface.OnCancelListener mOnInputCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel();
		}
	};

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
