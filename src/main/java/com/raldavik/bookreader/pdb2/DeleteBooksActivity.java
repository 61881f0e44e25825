/*
 * Deletes the books the user has selected. Confirming with at least one selection shows a progress
 * dialog and starts DeleteBooksTask. In the file list mode, the task deletes each book's file from
 * the repository directory and saves the repository's new modified time. In every mode it then
 * removes the book records. After that it closes the progress dialog and finishes the activity.
 */
package com.raldavik.bookreader.pdb2;

import android.database.Cursor;
import android.os.AsyncTask;

import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.utils.FileUtils;
import com.raldavik.bookreader.pdb2.vo.Book;

import java.io.File;

/**
 * Activity for deleting books.
 * 
 */
public class DeleteBooksActivity extends SelectBooksActivity {
    @Override
    protected Cursor findBooks(CharSequence constraint) {
        // Lists books using the list, view and sort modes loaded by the base class.
        return mHelper.findBooks(mListMode, mViewMode, constraint,
                mSortMode);

    }

    @Override
    protected String getTitleString() {
        return getString(R.string.text_delete);
    }

    @Override
    protected void onPositiveOptionSelect() {
        // With nothing selected, confirming does nothing and the screen stays open.
        if (mSelectedIds.size() > 0) {
            showProgressDialog();
            new DeleteBooksTask().execute();
        }
    }

    @Override
    protected void onNegativeOptionSelect() {
        finish();
    }

    /**
     * AsyncTask for deleting the selected books.
     * 
     */
    private class DeleteBooksTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // Files are deleted only in file list mode; in other modes only the records are
            // removed.
            if (mListMode == Constants.LIST_MODE_FILE) {
                for (long id : mSelectedIds) {
                    Book book = mHelper.getBook(id);
                    File file = new File(FileUtils.getRepositoryFilePath(mSettingUtils,
                            book.mFileName));
                    // Files that no longer exist are skipped.
                    if (file.exists())
                        file.delete();
                }

                // store repository last modified time
                final long lastModified = FileUtils.getRepository(mSettingUtils).lastModified();
                // The time is read after the deletions, so the stored value reflects the
                // repository without the deleted files.
                mSettingUtils.setRepositoryLastModifiedTime(lastModified);
            }

            // Runs in every list mode, after any file deletion.
            mHelper.removeBooks(mSelectedIds);

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread once the background work is done.
            dismissProgressDialog();

            // finish activity
            finish();
        }
    }
}
