/*
 * Wraps a ContentResolver to read and write rows of a single books table, where a type column
 * separates plain files, reading-history entries and bookmarks. The find methods build SQL
 * selection strings by hand and return raw cursors, while the get methods run those queries and
 * copy rows into Book objects, closing the cursor themselves. Add, update and remove calls use
 * Book.mId to tell new rows (still INIT_ID) from stored ones. Sort order for listings comes from a
 * fixed table chosen by type, view mode and sort mode.
 */
package com.raldavik.bookreader.pdb2.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.raldavik.bookreader.pdb2.vo.Book;

import java.util.ArrayList;

public class Helper {
	private static final String TAG = "Helper";
	private ContentResolver mContentResolver;
	
	/**
	 * Order clauses indexed by sort mode; index 0 sorts by file name, index 1 by title, and
	 * indexes 2 to 5 sort by read date or read time with title as the tie-breaker.
	 */
	private static final String[] SORT_STRINGS = {
		Constants.BooksColumn.FILE_NAME + " COLLATE NOCASE ASC",
		Constants.BooksColumn.BOOK_TITLE + " COLLATE NOCASE ASC",
		Constants.BooksColumn.READ_DATE + " DESC, " + Constants.BooksColumn.BOOK_TITLE + " COLLATE NOCASE ASC",
		Constants.BooksColumn.READ_DATE + " ASC, " + Constants.BooksColumn.BOOK_TITLE + " COLLATE NOCASE ASC",
		Constants.BooksColumn.READ_TIME + " DESC, " + Constants.BooksColumn.BOOK_TITLE + " COLLATE NOCASE ASC",
		Constants.BooksColumn.READ_TIME + " ASC, " + Constants.BooksColumn.BOOK_TITLE + " COLLATE NOCASE ASC"
	};
	private static final String SORT_STRING_BOOKMARKS = Constants.BooksColumn.BOOKMARK_NAME + " COLLATE NOCASE ASC";
	
	public Helper(Context context) {
		mContentResolver = context.getContentResolver();
	}
	
	/**
	 * Any type other than TYPE_FILE or TYPE_READ_HISTORY falls through to the bookmark filter.
	 * Read-history rows whose reading chapter index is still the initial value are left out, so
	 * only books actually opened are listed.
	 */
	public Cursor findBooks(int type, int viewMode, CharSequence keyword, int sortMode) {
		StringBuilder selection = new StringBuilder();
		if (type == Book.TYPE_FILE) {
			selection.append(Constants.BooksColumn.TYPE).append(" = ").append(Book.TYPE_FILE);
		} else if (type == Book.TYPE_READ_HISTORY) {
			selection.append(Constants.BooksColumn.TYPE).append(" = ").append(Book.TYPE_READ_HISTORY);
			selection.append(" AND ");
			selection.append(Constants.BooksColumn.READING_CHAPTER_INDEX).append(" != ").append(Book.INIT_READING_CHAPTER_INDEX);
		} else {
			selection.append(Constants.BooksColumn.TYPE).append(" = ").append(Book.TYPE_BOOKMARK);
		}
		
		if (!TextUtils.isEmpty(keyword)) {
			// avoid sql syntax error
			StringBuilder sb = new StringBuilder();
			// Quotes are doubled to stay inside the SQL string literal, and '!', '%' and '_' get a
			// '!' prefix so LIKE matches them literally under ESCAPE '!'. '!' is doubled first so
			// the prefixes added afterwards are not doubled again; for example "50%_off" becomes
			// "50!%!_off".
			String escapedKeyword = keyword.toString().replace("'", "''").replace("!", "!!").replace("%", "!%").replace("_", "!_");
			
			if (viewMode == Constants.VIEW_MODE_FILE_NAME) {
				sb.append(Constants.BooksColumn.FILE_NAME).append(" LIKE '%").append(escapedKeyword).append("%' ESCAPE '!'");
			} else {
				sb.append(Constants.BooksColumn.BOOK_TITLE).append(" LIKE '%").append(escapedKeyword).append("%' ESCAPE '!'");
			}
			
			// Bookmarks also match on their own name, ORed with the file-name or title match and
			// wrapped in parentheses so the type filter still applies to both.
			if (type == Book.TYPE_BOOKMARK) {
				sb.append(" OR ").append(Constants.BooksColumn.BOOKMARK_NAME).append(" LIKE '%").append(escapedKeyword).append("%' ESCAPE '!'");
			}
			
			selection.append(" AND (").append(sb).append(")");
		}
		return mContentResolver.query(Constants.ContentUris.BOOKS, Constants.BooksColumn.PROJECTION, selection.toString(), null, getSortString(type, viewMode, sortMode));
	}
	
	public Cursor findHistory(String filePath) {
		// Doubling single quotes keeps a path like "Bob's.pdb" inside the quoted literal of the
		// exact-match filter.
		filePath = filePath.replace("'", "''");
		
		StringBuilder selection = new StringBuilder();
		selection.append(Constants.BooksColumn.TYPE).append(" = ").append(Book.TYPE_READ_HISTORY);
		selection.append(" AND ");
		selection.append(Constants.BooksColumn.FILE_NAME).append(" = '").append(filePath).append("'");
		return mContentResolver.query(Constants.ContentUris.BOOKS, Constants.BooksColumn.PROJECTION, selection.toString(), null, null);
	}
	
	public Cursor findBookmarks(String filePath) {
		filePath = filePath.replace("'", "''");
		
		StringBuilder selection = new StringBuilder();
		selection.append(Constants.BooksColumn.TYPE).append(" = ").append(Book.TYPE_BOOKMARK);
		selection.append(" AND ");
		selection.append(Constants.BooksColumn.FILE_NAME).append(" = '").append(filePath).append("'");
		return mContentResolver.query(Constants.ContentUris.BOOKS, Constants.BooksColumn.PROJECTION, selection.toString(), null, SORT_STRING_BOOKMARKS);
	}
	
	/**
	 * Returns a fresh, unpopulated Book when id is not positive or no row is found, so callers
	 * always get a non-null object and must check its fields.
	 */
	public Book getBook(long id) {
		Book book = new Book();
		if (id > 0) {
			Uri uri = ContentUris.withAppendedId(Constants.ContentUris.BOOKS, id);
			Cursor cursor = mContentResolver.query(uri, Constants.BooksColumn.PROJECTION, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					book.populate(cursor);
				}
				cursor.close();
			}
		}
		return book;
	}
	
	/**
	 * get history for given file path
	 * @param filePath
	 * @return history book
	 */
	public Book getHistory(String filePath) {
		Book book = new Book();
		if (!TextUtils.isEmpty(filePath)) {
			Cursor cursor = findHistory(filePath);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					book.populate(cursor);
				}
				cursor.close();
			}
		}
		return book;
	}
	
	public ArrayList<Book> getBookmarks(String filePath) {
		ArrayList<Book> list = new ArrayList<Book>();
		if (!TextUtils.isEmpty(filePath)) {
			Cursor cursor = findBookmarks(filePath);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Book book = new Book();
					book.populate(cursor);
					list.add(book);
				}
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Inserts only books whose mId is still INIT_ID and returns the new row id parsed from the
	 * last segment of the URI the provider returns; otherwise logs and returns 0.
	 */
	public long addBook(Book book) {
		long id = 0;
		if (book != null && book.mId == Book.INIT_ID) {
			ContentValues values = book.toContentValues();
			Uri uri = mContentResolver.insert(Constants.ContentUris.BOOKS, values);
			id = Long.parseLong(uri.getLastPathSegment());
		} else {
			Log.w(TAG, "Add existent book.");
		}
		return id;
	}
	
	/**
	 * Books that already have an id are skipped rather than rejected, so the returned count can be
	 * smaller than the list size.
	 */
	public int addBooks(ArrayList<Book> list) {
		int count = 0;
		if (list != null) {
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			for (Book book : list) {
				if (book.mId == Book.INIT_ID) {
					values.add(book.toContentValues());
				}
			}
			count = mContentResolver.bulkInsert(Constants.ContentUris.BOOKS, values.toArray(new ContentValues[values.size()]));
		}
		return count;
	}
	
	public boolean updateBook(Book book) {
		boolean success = false;
		if (book != null && book.mId != Book.INIT_ID) {
			Uri uri = ContentUris.withAppendedId(Constants.ContentUris.BOOKS, book.mId);
			ContentValues values = book.toContentValues();
			int count = mContentResolver.update(uri, values, null, null);
			// Exactly one changed row counts as success, since the URI targets one id.
			if (count == 1) success = true;
			else success = false;
		} else {
			Log.w(TAG, "Update non-existent book.");
		}
		return success;
	}
	
	public boolean removeBook(Book book) {
		boolean success = false;
		if (book != null && book.mId != Book.INIT_ID) {
			Uri uri = ContentUris.withAppendedId(Constants.ContentUris.BOOKS, book.mId);
			int count = mContentResolver.delete(uri, null, null);
			if (count == 1) success = true;
			else success = false;
		} else {
			Log.w(TAG, "Remove non-existent book.");
		}
		return success;
	}
	
	public int removeBooks(ArrayList<Long> idList) {
		int count = 0;
		if (idList != null && !idList.isEmpty()) {
			StringBuilder selection = new StringBuilder(BaseColumns._ID);
			// Builds a clause such as "_id in (3, 7, 9)" from the ids' string forms; an empty list
			// is skipped because "in ()" would not be valid.
			selection.append(" in (").append(TextUtils.join(", ", idList)).append(")");
			count = mContentResolver.delete(Constants.ContentUris.BOOKS, selection.toString(), null);
			Log.d(TAG, "Remove: " + selection.toString());
		}
		return count;
	}
	
	/**
	 * Deletes every row of the given type, with no further filter.
	 */
	public int removeBooks(int type) {
		StringBuilder selection = new StringBuilder(Constants.BooksColumn.TYPE).append(" = ").append(type);
		return mContentResolver.delete(Constants.ContentUris.BOOKS, selection.toString(), null);
	}
	
	public int removeBookmarks(String filePath) {
		int count = 0;
		if (!TextUtils.isEmpty(filePath)) {
			filePath = filePath.replace("'", "''");
			
			StringBuilder selection = new StringBuilder();
			selection.append(Constants.BooksColumn.TYPE).append(" = ").append(Book.TYPE_BOOKMARK);
			selection.append(" AND ");
			selection.append(Constants.BooksColumn.FILE_NAME).append(" = '").append(filePath).append("'");
			count = mContentResolver.delete(Constants.ContentUris.BOOKS, selection.toString(), null);
		}
		return count;
	}
	
	/**
	 * For read history a sort mode from 1 to 5 picks that entry, and 0 or any out-of-range value
	 * falls back to file-name order; other types ignore sortMode and sort by file name or title
	 * according to the view mode.
	 */
	private String getSortString(int type, int viewMode, int sortMode) {
		String sortString;
		if (type == Book.TYPE_READ_HISTORY) {
			if (sortMode > 0 && sortMode < SORT_STRINGS.length) {
				sortString = SORT_STRINGS[sortMode];
			} else {
				sortString = SORT_STRINGS[0];
			}
		} else {
			if (viewMode == Constants.VIEW_MODE_FILE_NAME) {
				sortString = SORT_STRINGS[0];
			} else {
				sortString = SORT_STRINGS[1];
			}
		}
		return sortString;
	}
}
