/*
 * Drives the path from choosing a book to reading it: the book list or a link starts
 * ViewBookActivity, which records a read-history entry and passes the book on to
 * ListChaptersActivity or ReadBookActivity. Each test starts from a.pdb written in setUp and
 * launches an activity. It then reads the next started intent through started() to see which
 * screen came next and what Book it carried, and reads the stored history back through Helper.
 * Toast text is checked right after each launch, so the order of launches within a test matters to
 * what each assertion sees.
 */
package com.raldavik.bookreader.pdb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.vo.Book;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class OpenBookTest extends AppTestCase {

	private Helper mHelper;

	@Before
	public void setUp() throws Exception {
		mHelper = new Helper(RuntimeEnvironment.getApplication());
		// Every test starts with a.pdb titled 甲書 on disk; the three trailing strings are the
		// chapter titles the chapter list is later expected to show.
		addBook("a.pdb", "甲書", 40, "第一章", "第二章", "第三章");
	}

	/**
	 * Builds an unsaved Book that always names a.pdb; callers overwrite mFileName when another
	 * file is wanted, as the missing-file case does.
	 */
	private Book book(int type, String title) {
		Book book = new Book();
		book.mFileName = "a.pdb";
		book.mBookTitle = title;
		book.mType = type;
		return book;
	}

	private Intent intent(Class<?> clazz, Book book) {
		return new Intent(RuntimeEnvironment.getApplication(), clazz).putExtra("book", book);
	}

	/** The book the last started activity was given, checking which activity that is. */
	private Book started(Class<?> clazz) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next
		// activity started; calling it twice for one launch leaves a null intent and the component
		// check throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(clazz.getName(), intent.getComponent().getClassName());
		return intent.getParcelableExtra("book");
	}

	@Test
	public void tappedNewBookGetsHistoryAndChapterList() throws Exception {
		ListBooksActivity list = launch(ListBooksActivity.class, null);
		// Blocks until Helper's query reports exactly one book, so the list row exists before it
		// is tapped; settle then lets queued work draw the row.
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mHelper.findBooks(0, 1, null, 0).getCount() == 1;
			}
		});
		settle();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
		// A book with no history makes the view activity toast, create a history row and finish,
		// handing the chapter list a Book whose chapter index is -1.
		Activity view = startNext();

		assertTrue(view.isFinishing());
		assertEquals("This book has not been read yet.", ShadowToast.getTextOfLatestToast());
		Book history = started(ListChaptersActivity.class);
		assertEquals(Book.TYPE_READ_HISTORY, mHelper.getHistory("a.pdb").mType);
		assertEquals(mHelper.getHistory("a.pdb").mId, history.mId);
		assertEquals(-1, history.mReadingChapterIndex);
	}

	@Test
	public void bookReadBeforeOpensReaderAndChangedTitleStartsOver() throws Exception {
		Book history = book(Book.TYPE_READ_HISTORY, "甲書");
		history.mReadingChapterIndex = 2;
		history.mReadingChapterOffset = 120;
		history.mId = mHelper.addBook(history);

		// File and history share name and title, so the reader opens at the saved chapter 2,
		// offset 120.
		launch(ViewBookActivity.class, intent(ViewBookActivity.class, book(Book.TYPE_FILE, "甲書")));
		Book opened = started(ReadBookActivity.class);
		assertEquals(2, opened.mReadingChapterIndex);
		assertEquals(120, opened.mReadingChapterOffset);

		// Same file with a new title: the history is renamed and its position dropped, so the
		// chapter list gets index -1 instead of the reader.
		launch(ViewBookActivity.class, intent(ViewBookActivity.class, book(Book.TYPE_FILE, "新甲書")));
		assertEquals("The book's title has changed; reading starts over.", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, started(ListChaptersActivity.class).mReadingChapterIndex);
		assertEquals("新甲書", mHelper.getHistory("a.pdb").mBookTitle);

		// A history row whose file does not exist makes the view activity toast and finish without
		// starting anything.
		Book missing = book(Book.TYPE_READ_HISTORY, "乙書");
		missing.mFileName = "gone.pdb";
		Activity view = launch(ViewBookActivity.class, intent(ViewBookActivity.class, missing));
		assertEquals("File not found: gone.pdb", ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());
	}

	@Test
	public void linkFormOpensBookByFolderAndName() throws Exception {
		// The link form carries a folder and a file name instead of a Book; the folder has to
		// equal the book folder, MyBooks/eBook, for the book to open.
		Intent link = new Intent(RuntimeEnvironment.getApplication(), ViewBookActivity.class)
				.putExtra("repository_path", "MyBooks/eBook").putExtra("file_name", "a.pdb");
		launch(ViewBookActivity.class, link);
		assertEquals("甲書", started(ListChaptersActivity.class).mBookTitle);
		assertEquals("甲書", mHelper.getHistory("a.pdb").mBookTitle);

		// Each copy of the link changes one extra, so each rejection is checked on its own.
		launch(ViewBookActivity.class, new Intent(link).putExtra("repository_path", "Other"));
		assertEquals("The link does not point to the book folder.", ShadowToast.getTextOfLatestToast());
		launch(ViewBookActivity.class, new Intent(link).putExtra("file_name", ""));
		assertEquals("No book was named.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chapterListOpensReaderAtChapter() throws Exception {
		Book history = book(Book.TYPE_READ_HISTORY, "甲書");
		history.mId = mHelper.addBook(history);
		Activity chapters = launch(ListChaptersActivity.class, intent(ListChaptersActivity.class, history));
		ListView list = (ListView) chapters.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("第一章", "第二章", "第三章"), rows(list, R.id.text));
		Menu menu = new RoboMenu(chapters);
		chapters.onCreateOptionsMenu(menu);
		chapters.onPrepareOptionsMenu(menu);
		// This history has no reading position set, so From last time stays hidden.
		assertFalse(menu.findItem(R.id.menu_from_last_time).isVisible());

		// Tapping the second row opens the reader at chapter index 1, writes that index to history
		// and finishes the chapter list.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(1, started(ReadBookActivity.class).mReadingChapterIndex);
		assertEquals(1, mHelper.getHistory("a.pdb").mReadingChapterIndex);
		assertTrue(chapters.isFinishing());
	}

	@Test
	public void chapterListStartsFromBeginningOrLastTime() throws Exception {
		Book history = book(Book.TYPE_READ_HISTORY, "甲書");
		history.mReadingChapterIndex = 2;
		history.mReadingChapterOffset = 300;
		history.mId = mHelper.addBook(history);
		Activity chapters = launch(ListChaptersActivity.class, intent(ListChaptersActivity.class, history));
		Menu menu = new RoboMenu(chapters);
		chapters.onCreateOptionsMenu(menu);
		chapters.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_from_last_time).isVisible());
		// From last time passes the stored chapter 2 and offset 300 to the reader unchanged.
		clickMenu(chapters, R.id.menu_from_last_time);
		Book opened = started(ReadBookActivity.class);
		assertEquals(2, opened.mReadingChapterIndex);
		assertEquals(300, opened.mReadingChapterOffset);

		// The same history object relaunches the list; From the beginning sends chapter 0, offset
		// 0 and also saves offset 0 to history.
		chapters = launch(ListChaptersActivity.class, intent(ListChaptersActivity.class, history));
		clickMenu(chapters, R.id.menu_from_begin);
		opened = started(ReadBookActivity.class);
		assertEquals(0, opened.mReadingChapterIndex);
		assertEquals(0, opened.mReadingChapterOffset);
		assertEquals(0, mHelper.getHistory("a.pdb").mReadingChapterOffset);
	}
}
