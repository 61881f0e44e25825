/*
 * Serves the books table of a SQLite database through a content provider. A UriMatcher maps the
 * table URI and the table URI plus a numeric row id to two codes, and query, update and delete
 * choose between the caller's selection and an _id clause by that code; insert and bulkInsert act
 * on the whole table. The database is opened once in onCreate and shared by every operation, and
 * successful changes notify observers of the request URI, which query registers on its cursors.
 * DatabaseHelper creates the version 4 schema or upgrades older ones.
 */
package com.raldavik.bookreader.pdb2.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class ContentProvider extends android.content.ContentProvider {

	private static final String TAG = "ContentProvider";

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int CODE_BOOKS = 10;
	private static final int CODE_BOOKS_ID = 11;

	static {
		sUriMatcher.addURI(Constants.AUTHORITY, Constants.TABLE_NAME, CODE_BOOKS);
		// The # wildcard matches only digits, so the row-id branches can parse the segment with
		// Long.parseLong.
		sUriMatcher.addURI(Constants.AUTHORITY, Constants.TABLE_NAME + "/#", CODE_BOOKS_ID);
	}

	private static final String DATABASE_NAME = "books.db";
	/**
	 * Raising this runs onUpgrade on existing databases; only versions 2 and 3 are migrated in
	 * place, and any other older version is dropped and recreated.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Stays null if opening failed in onCreate; every operation uses it without a check.
	 */
	private SQLiteDatabase mDataBase;

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(getTableCreateSql());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			if ( newVersion > oldVersion ) {
                // Version 2 lacks both read_time and bookmark_name, version 3 only bookmark_name;
                // each ALTER is wrapped so a column that already exists is logged and skipped.
                if ( oldVersion == 2 ) {

                    StringBuilder sb = new StringBuilder();
                    sb.append("ALTER TABLE ")
                            .append(Constants.TABLE_NAME)
                            .append(" ADD COLUMN ")
                            .append(Constants.BooksColumn.READ_TIME)
                            .append(" LONG NOT NULL DEFAULT 0");
                    try {
                        db.execSQL(sb.toString());
                    } catch (SQLException e) {
                        Log.w(TAG, "Column existed");
                    }

                    sb = new StringBuilder();
                    sb.append("ALTER TABLE ")
                            .append(Constants.TABLE_NAME)
                            .append(" ADD COLUMN ")
                            .append(Constants.BooksColumn.BOOKMARK_NAME)
                            .append(" TEXT NOT NULL DEFAULT ''");
                    try {
                        db.execSQL(sb.toString());
                    } catch (SQLException e) {
                        Log.w(TAG, "Column existed");
                    }

                } else if ( oldVersion == 3 ) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("ALTER TABLE ")
                            .append(Constants.TABLE_NAME)
                            .append(" ADD COLUMN ")
                            .append(Constants.BooksColumn.BOOKMARK_NAME)
                            .append(" TEXT NOT NULL DEFAULT ''");
                    try {
                        db.execSQL(sb.toString());
                    } catch (SQLException e) {
                        Log.w(TAG, "Column existed");
                    }
                } else {
                    // Any other old version, such as 1, loses its rows: the table is dropped and
                    // rebuilt with the current schema.
                    db.execSQL("DROP TABLE IF EXISTS " + Constants.TABLE_NAME);
                    onCreate(db);
                }
			}
		}
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, "Provider onCreate");
		DatabaseHelper dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		try {
			// getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade as the stored version
			// requires; a failure is logged and leaves mDataBase null, so onCreate returns false.
			mDataBase = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return mDataBase != null;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		int match = sUriMatcher.match(uri);
		switch (match) {
		case CODE_BOOKS:
			type = Constants.CONTENT_TYPE_DIR;
			break;
		case CODE_BOOKS_ID:
			type = Constants.CONTENT_TYPE_ITEM;
			break;
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;

		if ( uri == null ) {
			return cursor;
		}

		int match = sUriMatcher.match(uri);

		switch (match) {
		case CODE_BOOKS:
			cursor = mDataBase.query(
					Constants.TABLE_NAME, projection,
					selection, selectionArgs,
					null, null, sortOrder);
			break;
		case CODE_BOOKS_ID:
			// Path segments are [books, id], so index 1 is the row id; the caller's selection and
			// sort order are ignored for a single row.
			long id = Long.parseLong(uri.getPathSegments().get(1));
			cursor = mDataBase.query(
					Constants.TABLE_NAME, projection,
					getIdWhereString(id), null,
					null, null, null);
			break;
		}

		if ( cursor != null ) {
			ContentResolver cr = getContext().getContentResolver();
			// Registering the request URI lets the cursor hear the notifyChange calls made by
			// insert, update, delete and bulkInsert.
			cursor.setNotificationUri(cr, uri);
		}

		return cursor;
	}

	@Override
	public int bulkInsert(Uri url, ContentValues[] valuesArray) {
		// All inserts run in one transaction that commits only if the loop finishes. The URI is
		// not matched, and the returned count is the array length even for rows whose insert
		// returned -1.
		mDataBase.beginTransaction();
		try {
		    for (ContentValues values : valuesArray) {
		        mDataBase.insert(Constants.TABLE_NAME, Constants.BooksColumn.BOOK_TITLE, values);
		    }
		    mDataBase.setTransactionSuccessful();
		    getContext().getContentResolver().notifyChange(url, null);
		} finally {
		    mDataBase.endTransaction();
		}
		return valuesArray.length;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri newUri = null;
		long id = 0;
		Uri contentUri = null;
		int match = sUriMatcher.match(uri);
		switch (match) {
		case CODE_BOOKS:
			contentUri = Constants.ContentUris.BOOKS;
			id = insertBook(values);
			break;
		}
		// insertBook returns 0 when book_title is missing and SQLiteDatabase.insert returns -1 on
		// failure, so both yield a null URI and no notification.
		if ( id > 0 ) {
			if ( contentUri != null ) {
				newUri = ContentUris.withAppendedId(contentUri, id);
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
		}
		return newUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		int match = sUriMatcher.match(uri);
		switch (match) {
		case CODE_BOOKS:
			count = updateBooks(values, selection, selectionArgs);
			break;
		case CODE_BOOKS_ID:
			// For a books/# URI the last segment is the row id; the selection arguments are not
			// used.
			long id = Long.parseLong(uri.getLastPathSegment());
			count = updateBook(id, values);
			break;
		}
		if ( count > 0 ) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		int match = sUriMatcher.match(uri);
		switch (match) {
		case CODE_BOOKS:
			// A null selection deletes every row.
			count = mDataBase.delete(Constants.TABLE_NAME, selection, selectionArgs);
			break;
		case CODE_BOOKS_ID:
			long id = Long.parseLong(uri.getLastPathSegment());
			count = mDataBase.delete(Constants.TABLE_NAME, getIdWhereString(id), null);
			break;
		}
		if ( count > 0 ) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}
		return count;
	}

	/**
	 * Columns are in BooksColumn.PROJECTION order; apart from _id and bookmark_name none has a
	 * default, so inserts must supply the rest or fail the NOT NULL rule.
	 */
	private String getTableCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ")
			.append(Constants.TABLE_NAME)
			.append(" (")
			.append(Constants.BooksColumn.ID)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append(Constants.BooksColumn.FILE_NAME)
				.append(" TEXT NOT NULL, ")
			.append(Constants.BooksColumn.BOOK_TITLE)
				.append(" TEXT NOT NULL, ")
			.append(Constants.BooksColumn.READ_DATE)
				.append(" LONG NOT NULL, ")
            .append(Constants.BooksColumn.READ_TIME)
                .append(" LONG NOT NULL, ")
			.append(Constants.BooksColumn.READING_CHAPTER_INDEX)
				.append(" INTEGER NOT NULL, ")
			.append(Constants.BooksColumn.READING_CHAPTER_OFFSET)
				.append(" INTEGER NOT NULL, ")
            .append(Constants.BooksColumn.BOOKMARK_NAME)
                .append(" TEXT NOT NULL DEFAULT '', ")
			.append(Constants.BooksColumn.TYPE)
				.append(" INTEGER NOT NULL")
			.append(");");
		return sb.toString();
	}

	private String getIdWhereString(long id) {
		// The id is a long, so the clause is built directly, e.g. 42 gives "_id = 42".
		return Constants.BooksColumn.ID + " = " + id;
	}

	/**
	 * Only book_title is checked before inserting; a missing key returns 0.
	 */
	private long insertBook(ContentValues values) {
		long id = 0;
		if ( values != null && values.containsKey(Constants.BooksColumn.BOOK_TITLE) ) {
			id = mDataBase.insert(Constants.TABLE_NAME, Constants.BooksColumn.BOOK_TITLE, values);
		} else {
			Log.w(TAG, "No values when insert.");
		}
		return id;
	}

	private int updateBooks(ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		if ( values != null ) {
			// Removing _id keeps the primary key unchanged, and alters the caller's ContentValues.
			if ( values.containsKey(Constants.BooksColumn.ID) ) {
				values.remove(Constants.BooksColumn.ID);
			}
			count = mDataBase.update(Constants.TABLE_NAME, values, selection, selectionArgs);
		}
		return count;
	}

	private int updateBook(long id, ContentValues values) {
		int count = 0;
		// An id of 0 or less updates nothing and returns 0.
		if ( id > 0 && values != null ) {
			if ( values.containsKey(Constants.BooksColumn.ID) ) {
				values.remove(Constants.BooksColumn.ID);
			}
			count = mDataBase.update(Constants.TABLE_NAME, values, getIdWhereString(id), null);
		}
		return count;
	}

}
