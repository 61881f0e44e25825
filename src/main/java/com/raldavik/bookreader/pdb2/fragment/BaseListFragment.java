/*
 * Abstract base for fragments that list books from a cursor and filter them by search text. It
 * reads the list mode and navigation index from the arguments at attach time, inflates the
 * subclass layout and ties an optional banner ad to the fragment lifecycle. While resumed inside
 * ListBooksActivity, it registers a listener that sends each search update to doFilter. doFilter
 * stores the text, re-reads the sort and view modes, and runs the adapter's filter. That filter
 * queries through findBooks on a worker thread and swaps in the new cursor, and
 * BookCursorAdapter's hooks let subclasses react to the new row count.
 */
package com.raldavik.bookreader.pdb2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raldavik.bookreader.pdb2.BaseActivity;
import com.raldavik.bookreader.pdb2.ListBooksActivity;
import com.raldavik.bookreader.pdb2.R;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.utils.CommonUtils;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.vo.Book;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseListFragment extends BaseFragment{
	protected SettingUtils mSettingUtils;
	protected Helper mHelper;
	protected int mNavigationIndex;
	protected int mListMode;
	/**
	 * These two modes are snapshots of the settings, refreshed by doFilter; findBooks and bindView
	 * read them, so the query and the binding agree.
	 */
	protected int mSortMode;
	protected int mViewMode;
	protected ListView mList;
    protected Filter mFilter;
    protected TextView mEmptyText;
    /**
     * Last search text; bindView highlights it, and null or empty means no highlighting.
     */
    protected CharSequence mSearchInput;
    protected AdView mAdView;

    /**
     * Registered in onResume and cleared in onPause, so only the resumed tab reruns its filter as
     * the user types.
     */
    protected ListBooksActivity.OnSearchInputListener mOnSearchInputListener =new ListBooksActivity.OnSearchInputListener() {
    	@Override
    	public void onUpdate(CharSequence searchInput) {
    		doFilter(searchInput);
    	}
    };

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The arguments must be set before attach, since the bundle is used without a null check;
		// a missing key reads as 0.
		Bundle args = getArguments();
		mNavigationIndex = args.getInt(BaseActivity.EXTRA_NAVIGATION_INDEX);
		mListMode = args.getInt(BaseActivity.EXTRA_LIST_MODE);
		mSettingUtils = new SettingUtils(activity);
        mHelper = new Helper(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(getContentViewId(), container, false);
		// The layout must contain the list and empty views, which onResume and setListVisibility
		// use without null checks; the ad view is optional.
		mList = (ListView) view.findViewById(android.R.id.list);
		mEmptyText = (TextView) view.findViewById(android.R.id.empty);
		mAdView = (AdView) view.findViewById(R.id.adView);
		if (mAdView != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		if (activity != null && activity instanceof ListBooksActivity) {
			ListBooksActivity a = (ListBooksActivity) activity;
			a.setOnSearchInputListener(mOnSearchInputListener);
			// Reports this tab's current list state so the activity matches the tab now shown.
			a.setListVisibility(mList.getVisibility() == View.VISIBLE);
		}
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Activity activity = getActivity();
		// A tab being detached keeps out: the newly selected tab may already have resumed and
		// registered its own listener.
		if (activity != null && activity instanceof ListBooksActivity && !isDetached()) {
			((ListBooksActivity) activity).setOnSearchInputListener(null);
		}
		if (mAdView != null) {
			mAdView.pause();
		}
	}

	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		// Unhooks the adapter and listeners so the list keeps no references to this fragment after
		// detach.
		if (mList != null) {
			mList.setAdapter(null);
			mList.setOnItemClickListener(null);
			mList.setOnCreateContextMenuListener(null);
		}
		super.onDetach();
	}

	protected abstract int getContentViewId();

    protected abstract Cursor findBooks(CharSequence searchInput);

	/**
	 * Base adapter for book rows. The true flag makes the adapter requery on content changes,
	 * which calls onContentChanged and then the subclass hook.
	 */
	protected abstract class BookCursorAdapter extends ResourceCursorAdapter {
		protected SimpleDateFormat mDefaultDateFormat;
		protected int mKeywordForegroundColor;
		protected int mKeywordBackgroundColor;

		public BookCursorAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c, true);
			Resources res = context.getResources();
			mKeywordForegroundColor = res.getColor(android.R.color.white);
			mKeywordBackgroundColor = res.getColor(R.color.smart_search_background);
			mDefaultDateFormat = new SimpleDateFormat("yyyy/M/d");
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			return findBooks(constraint);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Relies on the holder that newView stores in the tag; any view without one would fail
			// this cast.
			BookListItem item = (BookListItem) view.getTag();
			CharSequence search = mSearchInput;
			String title;
			// The view mode picks whether the file name or the book title column is shown.
			if (mViewMode == Constants.VIEW_MODE_FILE_NAME) {
				title = cursor.getString(Constants.BooksColumnIndex.FILE_NAME);
			} else {
				title = cursor.getString(Constants.BooksColumnIndex.BOOK_TITLE);
			}
			if (TextUtils.isEmpty(search)) {
				item.mTitle.setText(title);
			} else {
				item.mTitle.setText(CommonUtils.getDisplayedStringMatchAll(title, search,
						mKeywordForegroundColor, mKeywordBackgroundColor));
			}
			if (mListMode == Constants.LIST_MODE_READ_HISTORY) {
				long lastReadDate = cursor.getLong(Constants.BooksColumnIndex.READ_DATE);
				// INIT_READ_DATE marks a book never read, so no date is shown for it.
				if (lastReadDate != Book.INIT_READ_DATE) {
					item.mLastReadDate.setText(mDefaultDateFormat.format(new Date(lastReadDate)));
					item.mLastReadDate.setVisibility(View.VISIBLE);
				} else {
					item.mLastReadDate.setVisibility(View.GONE);
				}
			} else {
				item.mLastReadDate.setVisibility(View.GONE);
			}
			// The note row shows the read time in read history mode and the bookmark name,
			// highlighted like the title, in bookmark mode; in other modes it is hidden. mNote2 is
			// not set here.
			if (mListMode == Constants.LIST_MODE_READ_HISTORY) {
				long noteReadTime = cursor.getLong(Constants.BooksColumnIndex.READ_TIME);
				item.mNote1.setText(CommonUtils.getTimeString(getActivity(), noteReadTime));
				item.mNoteLayout.setVisibility(View.VISIBLE);
			} else if (mListMode == Constants.LIST_MODE_BOOKMARK){
				String noteBookmark = cursor.getString(Constants.BooksColumnIndex.BOOKMARK_NAME);
				if (TextUtils.isEmpty(search)) {
					item.mNote1.setText(noteBookmark);
				} else {
					item.mNote1.setText(CommonUtils.getDisplayedStringMatchAll(noteBookmark, search,
							mKeywordForegroundColor, mKeywordBackgroundColor));
				}
				item.mNoteLayout.setVisibility(View.VISIBLE);
			} else {
				item.mNoteLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			BookListItem item= new BookListItem();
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
			// super swaps in the new cursor and closes the old one before the subclass hook sees
			// the new cursor.
			super.changeCursor(cursor);
			onCursorChanged(cursor);
		}

		@Override
		protected void onContentChanged() {
			super.onContentChanged();
			onListContentChanged();
		}

		/**
		 * Builds a new Book from the row that getItem moves the cursor to; returns null when there
		 * is no cursor.
		 */
		public Book getBook(int position) {
			Book book = null;
			Cursor c = (Cursor) getItem(position);
			if (c != null) {
				book = new Book();
				book.populate(c);
			}
			return book;
		}

		abstract protected void onCursorChanged(Cursor cursor);
		abstract protected void onListContentChanged();
	}

	/**
	 * The text is stored before filtering so that bindView highlights it in the new rows. If
	 * called before the view exists, mFilter is null and only the text and modes are stored.
	 */
	protected void doFilter(CharSequence searchInput) {
		mSearchInput = searchInput;
		mSortMode = mSettingUtils.getSortMode();
		mViewMode = mSettingUtils.getViewMode();
		if (mFilter != null) {
			mFilter.filter(searchInput);
		}
	}

	/**
	 * Shows either the list or the empty text, never both, and mirrors the state to the activity.
	 */
	protected void setListVisibility(boolean visible) {
		if (visible) {
			mEmptyText.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} else {
			mList.setVisibility(View.GONE);
			mEmptyText.setVisibility(View.VISIBLE);
		}
		Activity activity = getActivity();
		if (activity != null && activity instanceof ListBooksActivity) {
			((ListBooksActivity) activity).setListVisibility(visible);
		}
	}

	/**
	 * View holder filled once in newView so bindView avoids repeated findViewById calls.
	 */
	public static class BookListItem {
		public TextView mTitle;
		public TextView mLastReadDate;
		public View mNoteLayout;
		public TextView mNote1;
		public TextView mNote2;
	}

	/**
	 * Copies an existing holder's views; the constructor leaves mCheckBox unset.
	 */
	public static class BookSelectItem extends BookListItem{
		public CheckBox mCheckBox;
		public BookSelectItem(BookListItem item){
			mTitle = item.mTitle;
			mLastReadDate = item.mLastReadDate;
			mNoteLayout = item.mNoteLayout;
			mNote1 = item.mNote1;
			mNote2 = item.mNote2;
		}
	}
}
