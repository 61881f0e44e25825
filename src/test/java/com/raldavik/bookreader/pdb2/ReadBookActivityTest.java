/*
 * Exercises the two reading screens: ReadBookActivity, which lays text out in vertical columns on
 * pages inside a PageSwitcher, and ReadBookActivityLite, which shows a whole chapter in a
 * scrolling TextView. setUp writes a.pdb with three generated chapters and stores a history Book.
 * open() and openLite() launch a reader on mBook, so tests reassign mBook to the saved history to
 * check that the position survives a reopen. Helpers simulate taps, flings, volume keys, menu
 * items and the input, colour and bookmark dialogs. Settings written through SettingUtils are read
 * by both readers.
 */
package com.raldavik.bookreader.pdb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.view.Page;
import com.raldavik.bookreader.pdb2.view.PageSwitcher;
import com.raldavik.bookreader.pdb2.vo.Book;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

public class ReadBookActivityTest extends AppTestCase {

	private Helper mHelper;
	private SettingUtils mSettings;
	private Book mBook;
	private String[] mTexts;

	@Before
	public void setUp() throws Exception {
		mHelper = new Helper(RuntimeEnvironment.getApplication());
		mSettings = new SettingUtils(RuntimeEnvironment.getApplication());
		// The chapter texts are kept so assertions can compare shown columns and saved offsets
		// against the source; each chapter has 40 lines, which gives ten pages of four lines.
		mTexts = new String[] { chapterText(0, 40), chapterText(1, 40), chapterText(2, 40) };
		writeBook(new java.io.File(mRepository, "a.pdb"), "甲書", new String[] { "第一章", "第二章", "第三章" }, mTexts);
		mBook = new Book();
		mBook.mFileName = "a.pdb";
		mBook.mBookTitle = "甲書";
		mBook.mType = Book.TYPE_READ_HISTORY;
		mBook.mReadingChapterIndex = 0;
		// The history row has to exist before a reader opens, because readers save their position
		// to it and the tests read it back through getHistory.
		mBook.mId = mHelper.addBook(mBook);
	}

	private ReadBookActivity open() throws Exception {
		return launch(ReadBookActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ReadBookActivity.class).putExtra("book", mBook));
	}

	private static Page page(Activity reader) {
		// Returns the page the switcher currently shows; its view holds the column TextViews and
		// the page notes.
		return ((PageSwitcher) reader.findViewById(R.id.switcher)).getCurrentPage();
	}

	private static String text(Activity reader, int id) {
		return ((TextView) page(reader).getView().findViewById(id)).getText().toString();
	}

	/** The first (rightmost) column of the page, without the line breaks between characters. */
	private static String column(Activity reader) {
		return text(reader, R.id.text_1).replace("\n", "");
	}

	/** Taps the page at x as a finger does; a single tap is confirmed after the double-tap wait. */
	private static void tap(Activity reader, float x) {
		View switcher = reader.findViewById(R.id.switcher);
		// Down and up 50 ms apart at y 200 make one tap; tapping at x 20 turns forward and at x
		// 300 turns back in the tests below.
		long t = SystemClock.uptimeMillis();
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void fling(Activity reader, float fromX, float toX) {
		View switcher = reader.findViewById(R.id.switcher);
		// The middle MOVE gives the gesture a direction; a left-to-right fling (50 to 250) turns
		// forward and right-to-left turns back, as in a right-to-left book.
		long t = SystemClock.uptimeMillis();
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void key(Activity reader, int keyCode) {
		// Sends a full press; volume down turns forward and volume up turns back in these tests.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * Opens the input dialog the menu item starts, types the text and answers OK if it is enabled,
	 * else Cancel, then hands the result back; returns whether OK was enabled.
	 */
	private static boolean input(Activity reader, int menuId, String text) throws Exception {
		// OK is read before anything is clicked because the dialog enables it only for input it
		// accepts; the result is then handed back to the reader through returnResult.
		clickMenu(reader, menuId);
		Activity dialog = startForResult(reader);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) alert.findViewById(R.id.input_name)).setText(text);
		Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		boolean enabled = ok.isEnabled();
		(enabled ? ok : alert.getButton(AlertDialog.BUTTON_NEGATIVE)).performClick();
		settle();
		returnResult(reader, dialog);
		return enabled;
	}

	private static boolean gotoPage(Activity reader, String number) throws Exception {
		return input(reader, R.id.menu_goto, number);
	}

	/** The line a page starts with: four lines of 35 or 36 characters fill a page of 12 columns. */
	private static String line(int chapter, int line) {
		// Example: line(1, 4) is 第2章4行, the start of page 2 of chapter index 1 and page 12 of the
		// book.
		return "第" + (chapter + 1) + "章" + line + "行";
	}

	@Test
	public void verticalReaderTurnsPagesAndKeepsPlace() throws Exception {
		ReadBookActivity reader = open();
		TextView manual = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals(reader.getString(R.string.user_manual_read), manual.getText().toString());
		// A column holds 15 characters, so the first column equals the first 15 characters of
		// chapter 0; opening also shows the reading manual dialog.
		assertEquals(mTexts[0].substring(0, 15), column(reader));
		assertEquals("1", text(reader, R.id.page_number));
		assertEquals("第一章", text(reader, R.id.note_2));
		assertEquals("甲書", text(reader, R.id.note_1));

		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("This is the first page.", ShadowToast.getTextOfLatestToast());
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(column(reader).startsWith(line(0, 4)));
		tap(reader, 20);
		assertTrue(column(reader).startsWith(line(0, 8)));
		assertEquals("3", text(reader, R.id.page_number));
		tap(reader, 300);
		fling(reader, 50, 250);
		assertTrue(column(reader).startsWith(line(0, 8)));
		fling(reader, 250, 50);
		clickMenu(reader, R.id.menu_quick_turn);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.control_panel).getVisibility());
		reader.findViewById(R.id.button_next).performClick();
		assertTrue(column(reader).startsWith(line(0, 8)));
		reader.findViewById(R.id.button_previous).performClick();
		assertEquals("2", text(reader, R.id.page_number));

		// Go to page takes 1 to 30 only; the last page of a chapter turns into the next chapter.
		assertFalse(gotoPage(reader, "31"));
		assertFalse(gotoPage(reader, ""));
		assertTrue(gotoPage(reader, "10"));
		assertTrue(column(reader).startsWith(line(0, 36)));
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("第二章", text(reader, R.id.note_2));
		assertEquals(mTexts[1].substring(0, 15), column(reader));
		assertEquals("11", text(reader, R.id.page_number));
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("第一章", text(reader, R.id.note_2));
		// Page 30 is the last of three ten-page chapters, so turning forward only shows a toast.
		assertTrue(gotoPage(reader, "30"));
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("This is the last page.", ShadowToast.getTextOfLatestToast());

		// The chapter drawer jumps to the first page of a chapter.
		ListView drawer = (ListView) reader.findViewById(R.id.drawer);
		drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
		assertEquals("第二章", text(reader, R.id.note_2));
		assertEquals("11", text(reader, R.id.page_number));
		// Turning one page means the saved offset points to page 12, not to the start of the
		// chapter.
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);

		close(reader);
		// Closing stores chapter index 1 and the character offset where page 12 begins, and both a
		// read date and a read time above zero.
		Book saved = mHelper.getHistory("a.pdb");
		assertEquals(1, saved.mReadingChapterIndex);
		assertTrue(mTexts[1].substring(saved.mReadingChapterOffset).startsWith(line(1, 4)));
		assertTrue(saved.mReadDate > 0);
		assertTrue(saved.mReadTime > 0);

		// Reopened, the reader is back at that page.
		mBook = saved;
		reader = open();
		assertTrue(column(reader).startsWith(line(1, 4)));
		assertEquals("12", text(reader, R.id.page_number));
	}

	@Test
	public void jumpsBeforeThePagesAreCountedWaitForTheCount() throws Exception {
		// A slow device: background work waits until the latch opens.
		final CountDownLatch slow = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one after another, so this blocker holds back every AsyncTask
		// queued after it until the finally block counts the latch down.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					slow.await();
				} catch (InterruptedException e) {
				}
			}
		});
		ReadBookActivity reader = null;
		try {
			reader = Robolectric.buildActivity(ReadBookActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), ReadBookActivity.class).putExtra("book", mBook))
					.setup().get();
			reader.onWindowFocusChanged(true);
			shadowOf(Looper.getMainLooper()).idle();
			ListView drawer = (ListView) reader.findViewById(R.id.drawer);
			drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
			assertEquals("第三章", text(reader, R.id.note_2));
			// The jump still reaches chapter three, but the page number stays blank while the
			// pages are uncounted.
			assertEquals("", text(reader, R.id.page_number));

			// Item 1 of the bookmark menu starts the bookmark list for a result; the reply is
			// built by hand as a Book with chapter 1 and the offset where page 12 starts.
			shadowOf(reader).clickMenuItem(R.id.menu_bookmarks);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Book bookmark = new Book();
			bookmark.mReadingChapterIndex = 1;
			bookmark.mReadingChapterOffset = mTexts[1].indexOf(line(1, 4));
			shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent,
					Activity.RESULT_OK, new Intent().putExtra("book", bookmark));
			assertTrue(column(reader).startsWith(line(1, 4)));
		} finally {
			// Released in finally so a failing assertion cannot leave the executor thread blocked
			// for the tests that follow.
			slow.countDown();
		}
		settle();
		// Once the count has run, the same position gets the number 12.
		assertEquals("12", text(reader, R.id.page_number));
	}

	@Test
	public void unreadableChapterStopsNeitherTheReaderNorItsCount() throws Exception {
		// The middle chapter's record is empty, so no text can be read from it.
		mTexts[1] = "";
		writeBook(new java.io.File(mRepository, "a.pdb"), "甲書", new String[] { "第一章", "第二章", "第三章" }, mTexts);
		mBook.mReadingChapterIndex = 1;
		ReadBookActivity reader = open();
		// Turning a page in the empty chapter must neither throw nor stop the reader; closing
		// saves whatever position results.
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		close(reader);

		// On the second page of the last chapter, pages turn but go unnumbered.
		mBook.mReadingChapterIndex = 2;
		mBook.mReadingChapterOffset = mTexts[2].indexOf(line(2, 4));
		reader = open();
		assertTrue(column(reader).startsWith(line(2, 4)));
		assertEquals("", text(reader, R.id.page_number));
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(column(reader).startsWith(line(2, 8)));
	}

	private ReadBookActivityLite openLite() throws Exception {
		return launch(ReadBookActivityLite.class,
				new Intent(RuntimeEnvironment.getApplication(), ReadBookActivityLite.class).putExtra("book", mBook));
	}

	private static TextView content(Activity reader) {
		return (TextView) reader.findViewById(R.id.content);
	}

	@Test
	public void horizontalReaderShowsChaptersAndReturnsToLine() throws Exception {
		mSettings.setOrientation(Constants.ORIENTATION_HORIZONTAL);
		ReadBookActivityLite reader = openLite();
		// The horizontal reader shows the whole chapter as one text with carriage returns removed.
		assertEquals(mTexts[0].replace("\r", ""), content(reader).getText().toString());
		clickMenu(reader, R.id.menu_next);
		assertEquals(mTexts[1].replace("\r", ""), content(reader).getText().toString());
		clickMenu(reader, R.id.menu_previous);
		clickMenu(reader, R.id.menu_next);
		// Home leaves for the chapter list rather than going back.
		clickMenu(reader, android.R.id.home);
		assertEquals(ListChaptersActivity.class.getName(),
				shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

		ScrollView panel = (ScrollView) reader.findViewById(R.id.panel);
		int lineHeight = content(reader).getLineHeight();
		// Scrolls 12 line heights plus 4 px into chapter index 1; the reopen below has to restore
		// exactly that scroll, not just the line.
		panel.scrollTo(0, 12 * lineHeight + 4);
		close(reader);
		Book saved = mHelper.getHistory("a.pdb");
		assertEquals(1, saved.mReadingChapterIndex);

		mBook = saved;
		reader = openLite();
		// The restored scroll is read only after queued work has run.
		settle();
		panel = (ScrollView) reader.findViewById(R.id.panel);
		assertEquals(12 * lineHeight + 4, panel.getScrollY());
	}

	private static int color(Activity activity, int id) {
		return activity.getResources().getColor(id);
	}

	private static int pageTextColor(Activity reader) {
		return ((TextView) page(reader).getView().findViewById(R.id.text_1)).getCurrentTextColor();
	}

	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** Picks a choice of the colour dialog the menu item opens. */
	private static void chooseColor(Activity reader, int menuId, int choice) throws Exception {
		clickMenu(reader, menuId);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		settle();
	}

	private static boolean textSize(Activity reader, String level) throws Exception {
		return input(reader, R.id.menu_text_size, level);
	}

	@Test
	public void appearanceChangesAtOnceAndIsKeptPerMode() throws Exception {
		ReadBookActivity reader = open();
		View pageView = page(reader).getView();
		// Day mode defaults are black text on a light yellow page.
		assertEquals(color(reader, R.color.color_black), pageTextColor(reader));
		assertEquals(color(reader, R.color.color_light_yellow), background(pageView));

		// Night mode has its own colours and text level; choices made here change only the night
		// values, which switching back to day mode shows.
		clickMenu(reader, R.id.menu_color_mode);
		assertTrue(mSettings.isNightMode());
		assertEquals(color(reader, R.color.color_light_gray), pageTextColor(reader));
		assertEquals(color(reader, R.color.color_black), background(pageView));
		// In the text colour list item 6 is orange; in the background list item 5 is light blue.
		chooseColor(reader, R.id.menu_text_color, 6);
		assertEquals(color(reader, R.color.color_orange), pageTextColor(reader));
		chooseColor(reader, R.id.menu_background_color, 5);
		assertEquals(color(reader, R.color.color_light_blue), background(pageView));
		// Levels 13 and 0 leave OK disabled; level 10 is accepted.
		assertFalse(textSize(reader, "13"));
		assertFalse(textSize(reader, "0"));
		assertTrue(textSize(reader, "10"));
		// Level 10 leaves 9 columns of larger text.
		assertEquals(View.VISIBLE, pageView.findViewById(R.id.col_9).getVisibility());
		assertEquals(View.GONE, pageView.findViewById(R.id.col_10).getVisibility());

		// Back in day mode the page returns to black on light yellow, and the day level 7 shows
		// all 12 columns.
		clickMenu(reader, R.id.menu_color_mode);
		assertEquals(color(reader, R.color.color_black), pageTextColor(reader));
		assertEquals(color(reader, R.color.color_light_yellow), background(pageView));
		assertEquals(View.VISIBLE, pageView.findViewById(R.id.col_12).getVisibility());
		assertEquals(7, mSettings.getTextLevel());

		// The horizontal reader applies the same settings.
		close(reader);
		ReadBookActivityLite lite = openLite();
		// The horizontal reader opens in day mode because the mode was switched back, so one
		// toggle shows the night colours chosen above.
		clickMenu(lite, R.id.menu_color_mode);
		assertEquals(color(lite, R.color.color_orange), content(lite).getCurrentTextColor());
		assertEquals(color(lite, R.color.color_light_blue), background(lite.findViewById(R.id.panel)));
		float nightSize = content(lite).getTextSize();
		// Level 4 is below the night level 10, so the text gets smaller.
		assertTrue(textSize(lite, "4"));
		assertTrue(content(lite).getTextSize() < nightSize);
		// Indices differ between lists: item 5 is dark red for text but light blue for the
		// background.
		chooseColor(lite, R.id.menu_text_color, 5);
		assertEquals(color(lite, R.color.color_dark_red), content(lite).getCurrentTextColor());
		chooseColor(lite, R.id.menu_background_color, 1);
		assertEquals(color(lite, R.color.color_white), background(lite.findViewById(R.id.panel)));
	}

	@Test
	public void bookInfoShowsTimesAndClearsThem() throws Exception {
		// Two hours stored in history plus a 30-minute session carried in the Book give a total of
		// 2 hours 30 minutes.
		mBook.mReadTime = 2 * 60 * 60 * 1000;
		mHelper.updateBook(mBook);
		// A session of half an hour so far.
		mBook.mReadingTime = 30 * 60 * 1000;
		ReadBookActivity reader = open();
		clickMenu(reader, R.id.menu_information);
		Activity info = startForResult(reader);
		assertEquals("甲書", ((TextView) info.findViewById(R.id.book_title)).getText().toString());
		// 30 pages: three chapters of ten pages each.
		assertEquals("30", ((TextView) info.findViewById(R.id.page_count)).getText().toString());
		assertEquals("2 hours 30 minutes", ((TextView) info.findViewById(R.id.read_time)).getText().toString());
		assertEquals("30 minutes", ((TextView) info.findViewById(R.id.reading_time)).getText().toString());

		// The total keeps the session's time.
		info.findViewById(R.id.clear_read_time).performClick();
		assertEquals("30 minutes", ((TextView) info.findViewById(R.id.read_time)).getText().toString());
		// Clearing the session as well leaves 0 minutes, so the history saved on close holds less
		// than a minute.
		info.findViewById(R.id.clear_reading_time).performClick();
		assertEquals("0 minute", ((TextView) info.findViewById(R.id.read_time)).getText().toString());
		returnResult(reader, info);
		close(reader);
		assertTrue(mHelper.getHistory("a.pdb").mReadTime < 60 * 1000);

		// The horizontal reader hides the page count.
		mSettings.setOrientation(Constants.ORIENTATION_HORIZONTAL);
		ReadBookActivityLite lite = openLite();
		clickMenu(lite, R.id.menu_information);
		info = startForResult(lite);
		assertEquals(View.GONE, info.findViewById(R.id.page_count_layout).getVisibility());
	}

	/** Adds a bookmark through the Bookmarks menu; returns the default name the dialog offered. */
	private static String addBookmark(Activity reader, String name) throws Exception {
		clickMenu(reader, R.id.menu_bookmarks);
		// Item 0 of the bookmark menu adds a bookmark; blanking the name checks that OK is
		// disabled for an empty name before the real name is typed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		Activity dialog = startForResult(reader);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) alert.findViewById(R.id.input_name);
		String defaultName = input.getText().toString();
		input.setText("");
		assertFalse(alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		input.setText(name);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		returnResult(reader, dialog);
		return defaultName;
	}

	/** Opens this book's bookmarks through the Bookmarks menu, taps the named one; returns all. */
	private static java.util.List<String> jumpToBookmark(Activity reader, String name) throws Exception {
		clickMenu(reader, R.id.menu_bookmarks);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		Activity bookmarks = startForResult(reader);
		ListView list = (ListView) bookmarks.findViewById(android.R.id.list);
		java.util.List<String> names = rows(list, R.id.text);
		list.performItemClick(list.getChildAt(names.indexOf(name)), names.indexOf(name), 0);
		returnResult(reader, bookmarks);
		return names;
	}

	@Test
	public void bookmarksAreAddedAndJumpedToInBothReaders() throws Exception {
		// A bookmark for another file checks that each reader lists only its own book's bookmarks,
		// while the final count covers every bookmark row.
		Book other = new Book();
		other.mFileName = "b.pdb";
		other.mBookTitle = "乙書";
		other.mBookmarkName = "別的書";
		other.mType = Book.TYPE_BOOKMARK;
		mHelper.addBook(other);

		ReadBookActivity reader = open();
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Two turns from page 1 reach page 3, so the default name is Chapter 1, page 3.
		assertEquals("Chapter 1, page 3", addBookmark(reader, "好句子"));
		ListView drawer = (ListView) reader.findViewById(R.id.drawer);
		drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Chapter 3 starts on page 21 and one turn makes it 22.
		assertEquals("Chapter 3, page 22", addBookmark(reader, "第三章的書籤"));

		// A bookmark in another chapter moves there.
		drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
		jumpToBookmark(reader, "第三章的書籤");
		assertEquals("第三章", text(reader, R.id.note_2));
		assertEquals("22", text(reader, R.id.page_number));
		assertTrue(column(reader).startsWith(line(2, 4)));
		jumpToBookmark(reader, "好句子");
		assertEquals("3", text(reader, R.id.page_number));
		close(reader);

		// The horizontal reader offers chapter and line, and lists this book's bookmarks only.
		mBook = mHelper.getHistory("a.pdb");
		ReadBookActivityLite lite = openLite();
		ScrollView panel = (ScrollView) lite.findViewById(R.id.panel);
		int lineHeight = content(lite).getLineHeight();
		int padding = lite.getResources().getDimensionPixelSize(R.dimen.read_lite_panel_padding_top);
		panel.scrollTo(0, 5 * lineHeight + padding);
		assertEquals("Chapter 1, line 5", addBookmark(lite, "第五行"));
		panel.scrollTo(0, 0);
		// Three names: 好句子, 第三章的書籤 and 第五行; 別的書 belongs to b.pdb and is left out.
		assertEquals(3, jumpToBookmark(lite, "第五行").size());
		assertEquals(5 * lineHeight + padding, panel.getScrollY());
		jumpToBookmark(lite, "第三章的書籤");
		// A bookmark in another chapter loads that chapter's text.
		assertEquals(mTexts[2].replace("\r", ""), content(lite).getText().toString());

		// Four bookmark rows in all, counting the other book's.
		assertEquals(4, mHelper.findBooks(Book.TYPE_BOOKMARK, 1, null, 0).getCount());
	}
}
