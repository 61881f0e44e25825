/*
 * Confirms deletion of one book, picking by the stored list mode whether that means its file in
 * the shelf directory or only its history record. The stored view mode decides whether the message
 * names the file or the title. On OK in file mode, the file is deleted if present and the
 * directory's new modification time is saved to settings. The book record is then removed through
 * Helper in both modes. Every dismissal finishes the activity, and no result is set.
 */
package com.raldavik.bookreader.pdb2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.raldavik.bookreader.pdb2.BaseActivity;
import com.raldavik.bookreader.pdb2.R;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.utils.FileUtils;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.vo.Book;

import java.io.File;

// ファイル/既読履歴の削除の確認ダイアログ
public class ConfirmDeleteDialog extends BaseActivity {

	// ダイアログの種類
	private static final int DIALOG_DELETE_FILE = 0;
	private static final int DIALOG_DELETE_HISTORY = 1;

	private Book mBook;
	private int mListMode;
	private int mViewMode;
	private SettingUtils mSettingUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBook = getIntent().getParcelableExtra(EXTRA_BOOK);
		// onCreate continues after finish(), so the settings below are still read;
		// onWindowFirstFocused skips the dialog when mBook is null.
		if (mBook == null) {
			finish();
		}

		mSettingUtils = new SettingUtils(this);
		mListMode = mSettingUtils.getListMode();
		mViewMode = mSettingUtils.getViewMode();
	}

	@Override
	protected void onWindowFirstFocused() {
		if (mBook != null) {
			// Any list mode other than LIST_MODE_FILE gets the history wording.
			if (mListMode == Constants.LIST_MODE_FILE) {
				showDialog(DIALOG_DELETE_FILE);
			} else {
				showDialog(DIALOG_DELETE_HISTORY);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_DELETE_FILE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.text_delete)
					.setMessage(
							getString(
									R.string.text_confirm_delete_book_list,
									mViewMode == Constants.VIEW_MODE_FILE_NAME ? mBook.mFileName
											: mBook.mBookTitle))
					.setPositiveButton(R.string.text_ok, mOnOkClickListener)
					.setNegativeButton(R.string.text_cancel, null).create();

			dialog.setOnDismissListener(mOnDismissListener);

			break;

		case DIALOG_DELETE_HISTORY:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.text_delete)
					.setMessage(
							getString(
									R.string.text_confirm_delete_read_history,
									mViewMode == Constants.VIEW_MODE_FILE_NAME ? mBook.mFileName
											: mBook.mBookTitle))
					.setPositiveButton(R.string.text_ok, mOnOkClickListener)
					.setNegativeButton(R.string.text_cancel, null).create();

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

			// Only file mode touches the disk; history mode just drops the record below.
			if (mListMode == Constants.LIST_MODE_FILE) {
				File file = new File(FileUtils.getRepositoryFilePath(
						mSettingUtils, mBook.mFileName));
				if (file.exists()) {
					// ファイルが存在する場合だけ削除処理を行う
					file.delete();

					// 本棚の最終更新日時を更新する
					final long currentLastModified = FileUtils.getRepository(
							mSettingUtils).lastModified();
					// The time is read after the delete, so the saved value includes this change
					// to the directory.
					mSettingUtils
							.setRepositoryLastModifiedTime(currentLastModified);
				}
			}

			// Runs even if the file was already gone, so the entry is still cleared.
			helper.removeBook(mBook);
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
