/*
 * Abstract base for book list screens. It builds the list, empty text and optional ad banner from
 * the subclass's layout, and loads the sort, view and list modes from settings. Expanding or
 * collapsing the search menu item switches mMode between MODE_SEARCH and MODE_LIST, and each query
 * text change is passed to mFilter. Filtering runs BookCursorAdapter.runQueryOnBackgroundThread,
 * which calls the subclass's findBooks. bindView then fills each row, highlighting the keyword
 * only in search mode. mFilter stays null until a subclass assigns it, and every filter call here
 * is skipped while it is null.
 */
package com.raldavik.bookreader.pdb2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.utils.CommonUtils;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.vo.Book;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides base activity.
 *
 */
public abstract class BaseListActivity extends BaseActivity {
    /**
     * Created in onCreate; subclasses such as DeleteBooksActivity use it for book queries and
     * removal.
     */
    protected Helper mHelper;
    /**
     * Supplies the starting sort, view and list modes and the directory name, and stores sort
     * changes made in the sort dialog.
     */
    protected SettingUtils mSettingUtils;
    /** list of books */
    protected ListView mList;
    /** empty text view */
    protected TextView mEmptyText;
    /**
     * Null when the layout has no adView, so each lifecycle call checks it first.
     */
    protected AdView mAdView;
    /** current operation mode */
    protected int mMode;
    /** current sort mode */
    protected int mSortMode;
    /** current view mode */
    protected int mViewMode;
    /** current list mode */
    protected int mListMode;
    /** query filter */
    protected Filter mFilter;
    /** search view menu item */
    protected MenuItem mMenuItemSearch;
    /** search view */
    protected SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they return null.
        setContentView(getContentViewId());

        // initialize helper
        mHelper = new Helper(this);
        mSettingUtils = new SettingUtils(this);
        // The modes are read only once per creation; afterwards only the sort dialog changes
        // mSortMode, and it saves the change back.
        mSortMode = mSettingUtils.getSortMode();
        mViewMode = mSettingUtils.getViewMode();
        mListMode = mSettingUtils.getListMode();
        // Every screen opens in list mode; search mode begins only when the search action view
        // expands.
        mMode = MODE_LIST;
        // Uses the platform list and empty ids; setListVisibility relies on both being present in
        // the layout.
        mList = (ListView) findViewById(android.R.id.list);
        mEmptyText = (TextView) findViewById(android.R.id.empty);
        mAdView = (AdView) findViewById(R.id.adView);
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            // Passes the activity's resume on to the banner.
            mAdView.resume();
        }

    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            // The banner is paused before the superclass pause runs.
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            // Destroys the banner before the list is detached and the activity is torn down.
            mAdView.destroy();
        }

        if (mList != null) {
            // Drops the list's references to the adapter and listeners before the activity is
            // destroyed.
            mList.setAdapter(null);
            mList.setOnItemClickListener(null);
            mList.setOnCreateContextMenuListener(null);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A menu without the search item leaves mSearchView and both listeners unset, and
        // changeMode then does nothing.
        mMenuItemSearch = menu.findItem(R.id.menu_search);
        if (mMenuItemSearch != null) {
            mMenuItemSearch.setOnActionExpandListener(mSearchViewExpandListener);
            // The cast assumes the search item's action view is a SearchView.
            mSearchView = (SearchView) mMenuItemSearch.getActionView();
            mSearchView.setOnQueryTextListener(mQueryTextListener);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // In search mode, Back collapses the search view instead of finishing the activity.
        if (mMode == MODE_SEARCH) {
            changeMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The search key toggles the search action view; returning false means no system search is
        // started.
        changeMode();
        return false;
    }

    /** expands and collapse search view */
    protected void changeMode() {
        // mMode is not changed here; SearchViewExpandListener updates it when the action view
        // actually expands or collapses.
        if (mMode == MODE_LIST) {
            if (mMenuItemSearch != null) {
                mMenuItemSearch.expandActionView();
            }
        } else if (mMenuItemSearch != null) {
            mMenuItemSearch.collapseActionView();
        }
    }

    /** does filtering */
    protected void doFilter() {
        if (mFilter != null) {
            // In search mode the current query is reapplied; otherwise a null constraint requests
            // the unfiltered list. After a sort change this re-runs findBooks, so the new order is
            // applied.
            if (mMode != MODE_LIST && mSearchView != null) {
                mFilter.filter(mSearchView.getQuery());
            } else {
                mFilter.filter(null);
            }
        }
    }

    /**
     * Returns sort dialog.
     *
     * @param dialogId dialog id
     * @return dialog
     */
    protected Dialog getSortDialog(final int dialogId) {
        // Five labels whose positions match the cases handled in the click listener below.
        final String[] sortModeList = new String[5];
        if (mViewMode == Constants.VIEW_MODE_FILE_NAME) {
            sortModeList[0] = getString(R.string.text_file_name);
        } else {
            sortModeList[0] = getString(R.string.text_book_title);
        }
        sortModeList[1] = getString(R.string.text_read_date_desc);
        sortModeList[2] = getString(R.string.text_read_date_asc);
        sortModeList[3] = getString(R.string.text_read_time_desc);
        sortModeList[4] = getString(R.string.text_read_time_asc);
        int initialMode = 0;
        // The preselected row is mSortMode minus one, so a sort mode of 3 checks the third entry
        // (index 2); a mode of 0 or below checks the first.
        if (mSortMode > 0)
            initialMode = mSortMode - 1;

        // The returned dialog is not shown here; the caller supplies dialogId so the dialog can be
        // removed again.
        final Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.text_sort)
                .setSingleChoiceItems(sortModeList, initialMode,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean shouldUpdate = false;
                                switch (which) {
                                    case 0:
                                        // The first entry means file-name or title sorting,
                                        // depending on the current view mode, just as its label
                                        // does.
                                        if (mViewMode == Constants.VIEW_MODE_FILE_NAME) {
                                            if (mSortMode != Constants.SORT_MODE_FILE_NAME) {
                                                mSortMode = Constants.SORT_MODE_FILE_NAME;
                                                shouldUpdate = true;
                                            }
                                        } else {
                                            if (mSortMode != Constants.SORT_MODE_BOOK_TITLE) {
                                                mSortMode = Constants.SORT_MODE_BOOK_TITLE;
                                                shouldUpdate = true;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (mSortMode != Constants.SORT_MODE_READ_DATE_DESC) {
                                            mSortMode = Constants.SORT_MODE_READ_DATE_DESC;
                                            shouldUpdate = true;
                                        }
                                        break;
                                    case 2:
                                        if (mSortMode != Constants.SORT_MODE_READ_DATE_ASC) {
                                            mSortMode = Constants.SORT_MODE_READ_DATE_ASC;
                                            shouldUpdate = true;
                                        }
                                        break;
                                    case 3:
                                        if (mSortMode != Constants.SORT_MODE_READ_TIME_DESC) {
                                            mSortMode = Constants.SORT_MODE_READ_TIME_DESC;
                                            shouldUpdate = true;
                                        }
                                        break;
                                    case 4:
                                        if (mSortMode != Constants.SORT_MODE_READ_TIME_ASC) {
                                            mSortMode = Constants.SORT_MODE_READ_TIME_ASC;
                                            shouldUpdate = true;
                                        }
                                        break;
                                }
                                // Saves the mode and refilters only on a real change; choosing the
                                // already active mode just closes the dialog.
                                if (shouldUpdate) {
                                    mSettingUtils.setSortMode(mSortMode);
                                    doFilter();
                                }
                                // Removing the dialog rather than dismissing it means its labels
                                // and checked row are built again from the current modes next
                                // time.
                                removeDialog(dialogId);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also removes the dialog, so it is always rebuilt.
                        removeDialog(dialogId);
                    }
                }).create();
        return dialog;
    }

    /**
     * Returns text that displays message of no books.
     *
     * @return no book message
     */
    protected String getNoBooksHint() {
        // Puts the configured directory name from settings into the hint text.
        return getString(R.string.text_no_books_hint, mSettingUtils.getDirectoryName());
    }

    /**
     * Sets list visibility.
     *
     * @param value true if visible, false otherwise
     */
    protected void setListVisibility(boolean value) {
        // Both mEmptyText and mList must be non-null; exactly one of them is visible after the
        // call.
        if (value) {
            mEmptyText.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns resource id of content view.
     *
     * @return resource id of content view
     */
    protected abstract int getContentViewId();

    /**
     * Queries books.
     *
     * @param constraint
     *            search keyword
     * @return {@link Cursor}
     */
    protected abstract Cursor findBooks(CharSequence constraint);

    /** query listener of SearchView */
    protected SearchView.OnQueryTextListener mQueryTextListener = new SearchViewQueryTextListener();

    /**
     * Filters on every keystroke using the raw text, so a submit has nothing left to do and is
     * only consumed.
     */
    private class SearchViewQueryTextListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing before a subclass sets mFilter has no effect on the list.
            if (mFilter != null)
                mFilter.filter(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }
    }

    /** expand listener of SearchView */
    protected MenuItem.OnActionExpandListener mSearchViewExpandListener = new SearchViewExpandListener();

    /**
     * OnActionExpandListener of SearchView.
     *
     */
    private class SearchViewExpandListener implements MenuItem.OnActionExpandListener {

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing returns to list mode and clears the constraint, so the full list is shown
            // again.
            mMode = MODE_LIST;
            if (mFilter != null)
                mFilter.filter(null);
            return true;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Only the mode changes; the list stays as it is until the query text changes.
            mMode = MODE_SEARCH;
            return true;
        }
    }

    /**
     * CursorAdapter for book list.
     *
     */
    protected abstract class BookCursorAdapter extends ResourceCursorAdapter {
        /** date format */
        protected SimpleDateFormat mDefaultDateFormat;
        /**
         * Text and background colours used to highlight keyword matches in titles and bookmark
         * names.
         */
        protected int mKeywordForegroundColor;
        protected int mKeywordBackgroundColor;

        /**
         * Constructor.
         *
         * @param context
         *            context
         * @param layout
         *            layout id of list item
         * @param c
         *            {@link Cursor} object of books
         */
        public BookCursorAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
            mKeywordForegroundColor = context.getResources().getColor(android.R.color.white);
            mKeywordBackgroundColor = context.getResources().getColor(R.color.smart_search_background);
            // Pattern without zero padding for month and day, used for the last read date in read
            // history.
            mDefaultDateFormat = new SimpleDateFormat("yyyy/M/d");
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // The constraint from the filter is passed to the subclass query, which runs off the
            // UI thread.
            return findBooks(constraint);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Relies on the holder that newView attached as the row's tag.
            final BookListItem item = (BookListItem) view.getTag();
            CharSequence keyword = null;
            // The keyword for highlighting is taken from the search view, not from the filter
            // constraint.
            if (mSearchView != null)
                keyword = mSearchView.getQuery();

            String title;
            // The view mode decides whether the row shows the file name column or the book title
            // column.
            if (mViewMode == Constants.VIEW_MODE_FILE_NAME) {
                title = cursor.getString(Constants.BooksColumnIndex.FILE_NAME);
            } else {
                title = cursor.getString(Constants.BooksColumnIndex.BOOK_TITLE);
            }
            // Highlighting happens only in search mode with a non-empty keyword; otherwise the
            // plain title is shown.
            if (mMode != MODE_LIST && !TextUtils.isEmpty(keyword)) {
                item.mTitle.setText(CommonUtils.getDisplayedStringMatchAll(
                        title, keyword, mKeywordForegroundColor, mKeywordBackgroundColor));
            } else {
                item.mTitle.setText(title);
            }
            // The last read date appears only in the read-history list and is hidden in every
            // other list.
            if (mListMode == Constants.LIST_MODE_READ_HISTORY) {
                long lastReadDate = cursor.getLong(Constants.BooksColumnIndex.READ_DATE);
                // a sentinel date means the book has never been read
                if (lastReadDate != Book.INIT_READ_DATE) {
                    item.mLastReadDate.setText(mDefaultDateFormat.format(new Date(lastReadDate)));
                    item.mLastReadDate.setVisibility(View.VISIBLE);
                } else {
                    item.mLastReadDate.setVisibility(View.GONE);
                }
            } else {
                item.mLastReadDate.setVisibility(View.GONE);
            }
            // The note row shows read time in read history, the bookmark name in the bookmark
            // list, and is hidden otherwise.
            if (mListMode == Constants.LIST_MODE_READ_HISTORY) {
                // show read time
                long readTime = cursor.getLong(Constants.BooksColumnIndex.READ_TIME);
                // Converts the stored read time into display text using this activity as the
                // context.
                item.mNote1.setText(CommonUtils.getTimeString(getContext(), readTime));
                item.mNoteLayout.setVisibility(View.VISIBLE);
            } else if (mListMode == Constants.LIST_MODE_BOOKMARK) {
                // show bookmark
                String bookmarkName = cursor.getString(Constants.BooksColumnIndex.BOOKMARK_NAME);
                // Bookmark names are highlighted under the same conditions as titles.
                if (mMode != MODE_LIST && !TextUtils.isEmpty(keyword)) {
                    item.mNote1.setText(CommonUtils.getDisplayedStringMatchAll(
                            bookmarkName, keyword, mKeywordForegroundColor, mKeywordBackgroundColor));
                } else {
                    item.mNote1.setText(bookmarkName);
                }
                item.mNoteLayout.setVisibility(View.VISIBLE);
            } else {
                item.mNoteLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);
            // The holder is built once for each new row view, so bindView never repeats the view
            // lookups when rows are reused.
            final BookListItem item = new BookListItem();
            item.mTitle = (TextView) view.findViewById(R.id.title);
            item.mLastReadDate = (TextView) view.findViewById(R.id.last_read_date);
            item.mNoteLayout = view.findViewById(R.id.note_layout);
            item.mNote1 = (TextView) view.findViewById(R.id.note_1);
            item.mNote2 = (TextView) view.findViewById(R.id.note_2);
            view.setTag(item);
            return view;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // Subclasses are notified after the superclass has swapped in the new cursor, which
            // may be null.
            super.changeCursor(cursor);
            onCursorChanged(cursor);
        }

        @Override
        protected void onContentChanged() {
            // Calls the subclass hook after the superclass has handled the content change.
            super.onContentChanged();
            onListContentChanged();
        }

        /**
         * Does some actions for new cursor.
         *
         * @param cursor
         *            cursor
         */
        protected abstract void onCursorChanged(Cursor cursor);

        /**
         * Does some actions when some actions update list content.
         */
        protected abstract void onListContentChanged();

        /**
         * Returns corresponding book.
         *
         * @param position
         *            list position
         * @return {@link Book}
         */
        public Book getBook(int position) {
            // Returns null when getItem gives no cursor; otherwise builds a Book from the cursor
            // row at that position.
            Book book = null;
            final Cursor c = (Cursor) getItem(position);
            if (c != null) {
                book = new Book();
                book.populate(c);
            }
            return book;
        }
    }

    /**
     * Class for BookListItem.
     *
     */
    public static class BookListItem {
        /** title */
        public TextView mTitle;
        /** last read date */
        public TextView mLastReadDate;
        /** note layout */
        public View mNoteLayout;
        /** note 1 */
        public TextView mNote1;
        /** note 2 */
        public TextView mNote2;
    }

    /**
     * Class for BookSelectItem.
     *
     */
    public static class BookSelectItem extends BookListItem {
        /** checkbox */
        public CheckBox mCheckBox;

        /**
         * Constructor.
         *
         * @param item
         *            item
         */
        public BookSelectItem(BookListItem item) {
            // Shares the same view references as the plain holder; mCheckBox stays null until the
            // caller sets it.
            mTitle = item.mTitle;
            mLastReadDate = item.mLastReadDate;
            mNoteLayout = item.mNoteLayout;
            mNote1 = item.mNote1;
            mNote2 = item.mNote2;
        }
    }
}
