/*
 * Concrete book list for the file, read history and bookmark modes. It builds a BookListAdapter on
 * a cursor from Helper.findBooks, passing the list mode, view mode, search text and sort mode. It
 * also keeps the tab label as a mode name plus the row count. A tap shows an interstitial ad if
 * one is loaded and opens the book in the next onResume; otherwise it opens the book at once. A
 * long press offers chapters (not in bookmark mode), read and delete, and delete opens a different
 * confirm dialog for bookmarks.
 */
package com.raldavik.bookreader.pdb2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.raldavik.bookreader.pdb2.BaseActivity;
import com.raldavik.bookreader.pdb2.ListBooksActivity;
import com.raldavik.bookreader.pdb2.ListChaptersActivity;
import com.raldavik.bookreader.pdb2.R;
import com.raldavik.bookreader.pdb2.ViewBookActivity;
import com.raldavik.bookreader.pdb2.dialog.ConfirmDeleteBookmarkDialog;
import com.raldavik.bookreader.pdb2.dialog.ConfirmDeleteDialog;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.utils.FileUtils;
import com.raldavik.bookreader.pdb2.vo.Book;

public class ListBooksFragment extends BaseListFragment {
	private static final int CONTEXT_MENU_LIST_CHAPTERS = 0;
	private static final int CONTEXT_MENU_READ = 1;
	private static final int CONTEXT_MENU_DELETE = 2;

	private BookListAdapter mAdapter;
	private InterstitialAd mInterstitialAd;
	/**
	 * Book chosen while an interstitial was shown; opened and cleared in onResume.
	 */
	private Book mBookToView;

	@Override
	protected int getContentViewId() {
		return R.layout.list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Interstitial Ad
		mInterstitialAd = new InterstitialAd(getActivity());
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mList.setOnCreateContextMenuListener(this);

		// In file mode the empty text tells apart no books from no external storage.
		if (mListMode == Constants.LIST_MODE_FILE) {
			if (FileUtils.isExternalStorageAvailable()) {
				mEmptyText.setText(R.string.text_no_books);
			} else {
				mEmptyText.setText(R.string.text_no_sd);
			}
		} else if (mListMode == Constants.LIST_MODE_READ_HISTORY) {
			mEmptyText.setText(R.string.text_no_read_history);
		} else if (mListMode == Constants.LIST_MODE_BOOKMARK) {
			mEmptyText.setText(R.string.text_no_bookmarks);
		}

		// Takes the activity's current search text so that a newly created tab shows the same
		// filter as the others.
		Activity activity = getActivity();
		if (activity != null && activity instanceof ListBooksActivity) {
			mSearchInput = ((ListBooksActivity) activity).getSearchInput();
		} else {
			mSearchInput = null;
		}
		mViewMode = mSettingUtils.getViewMode();
		mSortMode = mSettingUtils.getSortMode();

		// The first query runs here on the UI thread; later queries run through the filter.
		Cursor c = findBooks(mSearchInput);
		mAdapter = new BookListAdapter(getActivity(), R.layout.list_item, c);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mAdapter);

		// The constructor does not go through changeCursor, so the hook is called by hand to set
		// visibility and the tab count for the first cursor.
		mFilter = mAdapter.getFilter();
		mAdapter.onListContentChanged();

		return view;
	}

    @Override
	public void onResume() {
    	super.onResume();
    	// Cleared after starting, so a later resume does not open the book again.
    	if (mBookToView != null) {
    		startViewActivity(mBookToView);
    		mBookToView = null;
    	}
	}

	@Override
	public void onDestroyView() {
		// Closes the current cursor; earlier ones were closed by changeCursor when replaced.
		if (mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
		super.onDestroyView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only list rows give AdapterContextMenuInfo; other views get no menu.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Book book = mAdapter.getBook(info.position);
			if (mViewMode == Constants.VIEW_MODE_FILE_NAME) {
				menu.setHeaderTitle(book.mFileName);
			} else {
				menu.setHeaderTitle(book.mBookTitle);
			}
			if (mListMode != Constants.LIST_MODE_BOOKMARK) {
				menu.add(0, CONTEXT_MENU_LIST_CHAPTERS, 0, R.string.text_list_chapters);
			}
			menu.add(0, CONTEXT_MENU_READ, 1, R.string.text_read);
			menu.add(0, CONTEXT_MENU_DELETE, 2, R.string.text_delete);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Stays false for unknown item ids, so other handlers may still take them.
		boolean result = false;
		if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Book book = mAdapter.getBook(info.position);
			switch (item.getItemId()) {
			case CONTEXT_MENU_LIST_CHAPTERS:
				Intent chapterIntent = new Intent(getActivity(), ListChaptersActivity.class);
				chapterIntent.putExtra(BaseActivity.EXTRA_BOOK, book);
				startActivity(chapterIntent);
				result = true;
				break;
			case CONTEXT_MENU_READ:
				startViewActivity(book);
				result = true;
				break;
			case CONTEXT_MENU_DELETE:
				if (mListMode != Constants.LIST_MODE_BOOKMARK) {
					// ConfirmDeleteDialog reads the list mode from the settings.
					mSettingUtils.setListMode(mListMode);
					Intent delIntent = new Intent(getActivity(), ConfirmDeleteDialog.class);
					delIntent.putExtra(BaseActivity.EXTRA_BOOK, book);
					startActivity(delIntent);
				} else {
					// In bookmark mode delete removes the bookmark through its own dialog.
					Intent bookmarkIntent = new Intent(getActivity(), ConfirmDeleteBookmarkDialog.class);
					bookmarkIntent.putExtra(BaseActivity.EXTRA_BOOK, book);
					startActivity(bookmarkIntent);
				}
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	protected Cursor findBooks(CharSequence search) {
		return mHelper.findBooks(mListMode, mViewMode, search, mSortMode);
	}

	private String getTitleString(int count) {
		String s;
		// The else branch covers bookmarks and any other mode.
		if (mListMode == Constants.LIST_MODE_FILE) {
			s = getString(R.string.text_book_list);
		} else if (mListMode == Constants.LIST_MODE_READ_HISTORY) {
			s = getString(R.string.text_read_history);
		} else {
			s = getString(R.string.text_bookmarks);
		}
		// For example, a count of 12 gives the mode name followed by " (12)".
		s += " (" + count + ")";
		return s;
	}

	private void setTabText(String text) {
		Activity activity = getActivity();
		if (activity != null && activity instanceof ListBooksActivity) {
			((ListBooksActivity) activity).setTabText(mNavigationIndex, text);
		}
	}

	private void startViewActivity(Book book) {
		Intent intent = new Intent(getActivity(), ViewBookActivity.class);
		intent.putExtra(BaseActivity.EXTRA_BOOK, book);
		startActivity(intent);
	}

	private void displayInterstitial(Book book) {
		// When no ad is loaded yet, the book opens at once without waiting for one.
		if (mInterstitialAd.isLoaded()) {
			mBookToView = book;
			mInterstitialAd.show();
		} else {
			startViewActivity(book);
		}
	}

	protected class BookListAdapter extends BookCursorAdapter implements AdapterView.OnItemClickListener {
		BookListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Book book = getBook(position);
            displayInterstitial(book);
		}

		/**
		 * Called after a filter result, while onListContentChanged follows a requery; both
		 * recompute visibility and the tab count.
		 */
		@Override
		protected void onCursorChanged(Cursor cursor) {
			int size = cursor.getCount();
			setListVisibility(size > 0);
			setTabText(getTitleString(size));
		}

		@Override
		protected void onListContentChanged() {
			int size = getCount();
			setListVisibility(size > 0);
			setTabText(getTitleString(size));		
		}
	}
}
