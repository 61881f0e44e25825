/*
 * Asks the user to confirm deleting one bookmark, passed as a Book extra, and removes it through
 * Helper on OK. The confirmation appears when the window first gains focus. Any dismissal, whether
 * from OK or Cancel, finishes the activity, and only OK sets RESULT_OK.
 */
package com.raldavik.bookreader.pdb2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.raldavik.bookreader.pdb2.BaseActivity;
import com.raldavik.bookreader.pdb2.R;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.vo.Book;

// ブックマークの削除の確認ダイアログ
public class ConfirmDeleteBookmarkDialog extends BaseActivity {

	// ダイアログの種類
	private static final int DIALOG_DELETE = 0;

	private Book mBook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBook = getIntent().getParcelableExtra(EXTRA_BOOK);
		// finish() does not end onCreate early; the null check in onWindowFirstFocused is what
		// stops the dialog, which reads mBook, from being built.
		if (mBook == null) {
			finish();
		}
	}

	@Override
	protected void onWindowFirstFocused() {

		if (mBook != null) {
			showDialog(DIALOG_DELETE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_DELETE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.text_delete)
					.setMessage(
							getString(R.string.text_confirm_delete_bookmarks,
									mBook.mBookmarkName))
					.setPositiveButton(R.string.text_ok, mOnOkClickListener)
					.setNegativeButton(R.string.text_cancel, null).create();

			// Dismissal closes the activity, so the dialog never outlives it.
			dialog.setOnDismissListener(mOnDismissListener);
			break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private DialogInterface.OnClickListener mOnOkClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Helper helper = new Helper(getContext());
			helper.removeBook(mBook);
			// Cancel sets no result, so the caller sees the default canceled code.
			setResult(RESULT_OK);
			dialog.dismiss();
		}
	};

	private DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
		}
	};
}
