/*
 * Exercises the book content provider through Helper and the ContentResolver: inserting, reading,
 * updating and deleting rows, refusing unknown URIs and rows without a title, the selections
 * findBooks builds from list type, keyword and sort mode, and the upgrade of older databases. Each
 * upgrade test writes books.db by hand with SQLiteDatabase and sets its version before Helper
 * first opens it, so the provider meets the old schema on opening.
 */
package com.raldavik.bookreader.pdb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.vo.Book;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class ContentProviderTest extends AppTestCase {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final ContentResolver mResolver = mContext.getContentResolver();
	private final Helper mHelper = new Helper(mContext);

	private static Book book(int type, String fileName, String title) {
		Book book = new Book();
		book.mType = type;
		book.mFileName = fileName;
		book.mBookTitle = title;
		return book;
	}

	/**
	 * Reads one column of every row and closes the cursor; in the calls below column 1 holds the
	 * file name, 2 the title and 7 the bookmark name.
	 */
	private static ArrayList<String> names(Cursor cursor, int column) {
		ArrayList<String> names = new ArrayList<String>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(column));
		}
		cursor.close();
		return names;
	}

	@Test
	public void booksAreInsertedQueriedUpdatedAndDeleted() throws Exception {
		Book book = book(Book.TYPE_READ_HISTORY, "a.pdb", "甲書");
		// addBook returns the new row id, which the item URI below is built from.
		book.mId = mHelper.addBook(book);
		Uri item = ContentUris.withAppendedId(Constants.ContentUris.BOOKS, book.mId);
		assertEquals(Constants.CONTENT_TYPE_DIR, mResolver.getType(Constants.ContentUris.BOOKS));
		assertEquals(Constants.CONTENT_TYPE_ITEM, mResolver.getType(item));

		book.mReadingChapterIndex = 2;
		book.mBookTitle = "新甲書";
		assertEquals(true, mHelper.updateBook(book));
		Book stored = mHelper.getBook(book.mId);
		assertEquals("新甲書", stored.mBookTitle);
		assertEquals(2, stored.mReadingChapterIndex);

		ArrayList<Book> list = new ArrayList<Book>();
		list.add(book(Book.TYPE_FILE, "b.pdb", "乙書"));
		list.add(book(Book.TYPE_FILE, "c.pdb", "丙書"));
		list.add(stored);
		// Only two of the three are counted, and the table holds three rows afterwards, so the
		// already stored book is not inserted a second time.
		assertEquals(2, mHelper.addBooks(list));
		assertEquals(3, mResolver.query(Constants.ContentUris.BOOKS, null, null, null, null).getCount());

		assertEquals(true, mHelper.removeBook(stored));
		// A book that is not found comes back as a Book whose id is INIT_ID rather than as null.
		assertEquals(Book.INIT_ID, mHelper.getBook(book.mId).mId);
		// removeBooks deletes by type and returns the count, here b.pdb and c.pdb.
		assertEquals(2, mHelper.removeBooks(Book.TYPE_FILE));
	}

	@Test
	public void unknownUrisAndUntitledRowsAreRefused() throws Exception {
		Uri unknown = Uri.parse("content://" + Constants.AUTHORITY + "/shelves");
		ContentValues values = book(Book.TYPE_FILE, "a.pdb", "甲書").toContentValues();
		// Every operation on an unknown path fails without throwing: null from query, insert and
		// getType, zero from update and delete.
		assertNull(mResolver.query(unknown, null, null, null, null));
		assertNull(mResolver.insert(unknown, values));
		assertEquals(0, mResolver.update(unknown, values, null, null));
		assertEquals(0, mResolver.delete(unknown, null, null));
		assertNull(mResolver.getType(unknown));

		values.remove(Constants.BooksColumn.BOOK_TITLE);
		// Without the title column the insert is refused and the update changes no row.
		assertNull(mResolver.insert(Constants.ContentUris.BOOKS, values));
		assertEquals(0, mResolver.update(ContentUris.withAppendedId(Constants.ContentUris.BOOKS, 99), values, null, null));
	}

	@Test
	public void selectionsFollowListTypeKeywordAndSortMode() throws Exception {
		Book unread = book(Book.TYPE_READ_HISTORY, "z.pdb", "未讀");
		mHelper.addBook(unread);
		Book read = book(Book.TYPE_READ_HISTORY, "y.pdb", "a!b");
		// A chapter index of 0 marks reading as started; unread keeps the Book's default and so
		// drops out of the read history counted below.
		read.mReadingChapterIndex = 0;
		mHelper.addBook(read);
		Book other = book(Book.TYPE_READ_HISTORY, "x.pdb", "ab");
		other.mReadingChapterIndex = 0;
		mHelper.addBook(other);
		Book file = book(Book.TYPE_FILE, "w.pdb", "好書");
		file.mBookmarkName = "好";
		mHelper.addBook(file);
		Book mark = book(Book.TYPE_BOOKMARK, "v.pdb", "乙書");
		mark.mBookmarkName = "好句子";
		mHelper.addBook(mark);

		// Read history leaves out books whose reading has not started.
		assertEquals(2, mHelper.findBooks(1, 1, null, 0).getCount());
		// "!" is the escape character, so it is matched literally too.
		assertEquals("[a!b]", names(mHelper.findBooks(1, 1, "!", 0), 2).toString());
		// A bookmark name matches only in the bookmarks list.
		assertEquals("[好句子]", names(mHelper.findBooks(2, 1, "好", 0), 7).toString());
		assertEquals("[好書]", names(mHelper.findBooks(0, 1, "好", 0), 2).toString());
		// Sort mode counts only for the read history; an unknown one sorts by file name.
		assertEquals("[x.pdb, y.pdb]", names(mHelper.findBooks(1, 1, null, 9), 1).toString());
		// Sort mode 1 puts y.pdb before x.pdb, the reverse of the file name order that mode 9
		// gives.
		assertEquals("[y.pdb, x.pdb]", names(mHelper.findBooks(1, 1, null, 1), 1).toString());
		assertEquals("[w.pdb]", names(mHelper.findBooks(0, 0, null, 1), 1).toString());
	}

	/** An old database, as an earlier version of the app left it, before the provider opens it. */
	private void oldDatabase(int version, String columns) {
		// The table has no bookmark column, so the upgrade must add one; columns can add
		// read_time, which version 3 already had.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("books.db"), null);
		db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT NOT NULL, "
				+ "book_title TEXT NOT NULL, read_date LONG NOT NULL, " + columns
				+ "chapter_index INTEGER NOT NULL, chapter_offset INTEGER NOT NULL, type INTEGER NOT NULL)");
		ContentValues values = new ContentValues();
		values.put("file_name", "a.pdb");
		values.put("book_title", "甲書");
		values.put("read_date", 5);
		values.put("chapter_index", 1);
		values.put("chapter_offset", 40);
		values.put("type", Book.TYPE_READ_HISTORY);
		db.insert("books", null, values);
		// The version is set by hand so that the helper treats the file as written by that version
		// when it opens it.
		db.setVersion(version);
		db.close();
	}

	@Test
	public void versionTwoUpgradesKeepingRows() throws Exception {
		// openOrCreateDatabase needs the database folder to exist.
		mContext.getDatabasePath("books.db").getParentFile().mkdirs();
		oldDatabase(2, "");
		Book book = mHelper.getHistory("a.pdb");
		assertEquals("甲書", book.mBookTitle);
		assertEquals(40, book.mReadingChapterOffset);
		// The version 2 row had no read_time, so it comes back as 0, and the bookmark name as an
		// empty string.
		assertEquals(0, book.mReadTime);
		assertEquals("", book.mBookmarkName);
	}

	@Test
	public void versionThreeUpgradesKeepingRows() throws Exception {
		mContext.getDatabasePath("books.db").getParentFile().mkdirs();
		oldDatabase(3, "read_time LONG NOT NULL DEFAULT 0, ");
		Book book = mHelper.getHistory("a.pdb");
		assertEquals(1, book.mReadingChapterIndex);
		assertEquals("", book.mBookmarkName);
		// The upgraded table accepts new bookmark rows.
		assertNotNull(mHelper.addBook(book(Book.TYPE_BOOKMARK, "a.pdb", "甲書")));
	}

	@Test
	public void olderVersionStartsEmpty() throws Exception {
		mContext.getDatabasePath("books.db").getParentFile().mkdirs();
		oldDatabase(1, "");
		// From version 1 no row survives: the history lookup finds nothing and the table is empty.
		assertEquals(Book.INIT_ID, mHelper.getHistory("a.pdb").mId);
		assertEquals(0, mResolver.query(Constants.ContentUris.BOOKS, null, null, null, null).getCount());
	}
}
