/*
 * Base screen for ticking several books in a list and then confirming or cancelling; subclasses
 * supply the title and both actions. Ticked row ids are kept in mSelectedIds apart from the
 * cursor, so checks survive row recycling and filtering. bindView restores each checkbox from that
 * list, and the title shows how many ids it holds. The cursor is queried when the window first
 * gets focus and closed on destroy.
 */
package com.raldavik.bookreader.pdb2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.raldavik.bookreader.pdb2.provider.Constants;

import java.util.ArrayList;

public abstract class SelectBooksActivity extends BaseListActivity {

    /**
     * The dialog ids used here are 1 and 2, both below this value.
     */
    protected static final int DIALOG_INDEX_BASE = 3;

    private static final int DIALOG_SORT = 1;
    private static final int DIALOG_PROGRESS = 2;

    /**
     * Row count, refreshed on cursor and content changes; setListVisibility receives whether it is
     * above zero.
     */
    protected int mListItemCount;

    protected BookSelectAdapter mAdapter;
    /**
     * Ids of ticked books; each add is preceded by a contains check, so no id is stored twice.
     */
    protected ArrayList<Long> mSelectedIds;

    protected ProgressDialog mProgressDialog;

    @Override
    protected int getContentViewId() {
        return R.layout.select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before updateTitleText so the title shows a count of 0.
        mSelectedIds = new ArrayList<Long>();
        updateTitleText();
    }

    @Override
    protected void onWindowFirstFocused() {
        Cursor cursor = findBooks(null);
        mAdapter = new BookSelectAdapter(this, R.layout.select_item, cursor);

        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mAdapter);

        mFilter = mAdapter.getFilter();
        mAdapter.onListContentChanged();
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null && mAdapter.getCursor() != null) {
            mAdapter.getCursor().close();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_books, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sorting is hidden in file list mode.
        if (mListMode == Constants.LIST_MODE_FILE) {
            menu.findItem(R.id.menu_sort).setVisible(false);
        } else {
            menu.findItem(R.id.menu_sort).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        switch (id) {
        case R.id.menu_search:
            changeMode();
            result = true;
            break;
        case R.id.menu_sort:
            showDialog(DIALOG_SORT);
            result = true;
            break;
        case R.id.menu_ok:
            onPositiveOptionSelect();
            result = true;
            break;
        case R.id.menu_cancel:
            onNegativeOptionSelect();
            result = true;
            break;
        case R.id.menu_select_all:
            // Adds only the rows the current cursor holds and keeps earlier selections;
            // notifyDataSetInvalidated rebinds the rows so their checkboxes refresh.
            ArrayList<Long> listIds = mAdapter.getCurrentListIds();
            for (long bookId : listIds) {
                if (!mSelectedIds.contains(bookId)) {
                    mSelectedIds.add(bookId);
                }
            }
            mAdapter.notifyDataSetInvalidated();
            updateTitleText();
            result = true;
            break;
        case R.id.menu_select_none:
            // Clears every selection, including ids not in the current list.
            mSelectedIds.clear();
            mAdapter.notifyDataSetInvalidated();
            updateTitleText();
            result = true;
            break;
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_SORT:
            dialog = getSortDialog(DIALOG_SORT);
            break;
        case DIALOG_PROGRESS:
            // Kept in a field for subclasses; removeDialog in dismissProgressDialog discards it,
            // so the next showDialog builds a new one.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog
                    .setMessage(getString(R.string.text_please_wait));

            mProgressDialog.setCancelable(false);

            dialog = mProgressDialog;
            break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    protected void showProgressDialog() {
        showDialog(DIALOG_PROGRESS);
    }

    protected void dismissProgressDialog() {
        removeDialog(DIALOG_PROGRESS);
    }

    private void updateTitleText() {
        String title = getTitleString();
        int selectCount = mSelectedIds == null ? 0 : mSelectedIds.size();

        // Example: title "Books" with 3 selected ids gives "Books (3)"; String.valueOf turns a
        // null title into "null".
        setTitleText(new StringBuilder(String.valueOf(title)).append(" (").append(selectCount)
                .append(")").toString());
    }

    protected abstract String getTitleString();

    protected abstract void onPositiveOptionSelect();

    protected abstract void onNegativeOptionSelect();

    protected class BookSelectAdapter extends BookCursorAdapter implements
            AdapterView.OnItemClickListener {

        BookSelectAdapter(Context context, int resource, Cursor c) {
            super(context, resource, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            // reset checked state
            BookSelectItem item = (BookSelectItem) view.getTag();
            item.mCheckBox.setChecked(mSelectedIds.contains(cursor
                    .getLong(Constants.BooksColumnIndex.ID)));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            // Wraps the base row holder and adds the checkbox, then stores the wrapper as the tag.
            BookSelectItem item = new BookSelectItem((BookListItem) view
                    .getTag());
            item.mCheckBox = (CheckBox) view.findViewById(R.id.check_box);
            view.setTag(item);

            return view;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            BookSelectItem item = (BookSelectItem) view.getTag();
            if (mSelectedIds.contains(id)) {
                mSelectedIds.remove(Long.valueOf(id));
                item.mCheckBox.setChecked(false);
            } else {
                mSelectedIds.add(id);
                item.mCheckBox.setChecked(true);
            }
            updateTitleText();
        }

        @Override
        protected void onCursorChanged(Cursor cursor) {
            mListItemCount = cursor.getCount();
            setListVisibility(mListItemCount > 0);
        }

        @Override
        protected void onListContentChanged() {
            // Reads the adapter's count rather than a cursor's, so it reflects the list as
            // currently filtered.
            mListItemCount = mAdapter.getCount();
            setListVisibility(mListItemCount > 0);
        }

        protected ArrayList<Long> getCurrentListIds() {
            // Walks the cursor from its first row, leaving it past the last; an empty cursor
            // yields an empty list.
            ArrayList<Long> ids = new ArrayList<Long>();
            Cursor cursor = this.getCursor();
            if (cursor.moveToFirst()) {
                ids.add(cursor.getLong(Constants.BooksColumnIndex.ID));
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(Constants.BooksColumnIndex.ID));
                }
            }

            return ids;
        }
    }

}
