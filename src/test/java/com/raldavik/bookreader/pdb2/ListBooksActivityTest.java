/*
 * Drives ListBooksActivity, started as the launcher, through its three tabs: book list, read
 * history and bookmarks. Books are written into the book folder with addBook, and history or
 * bookmark rows are inserted through Helper before the launch. Because scans and queries run in
 * the background, tests wait until a tab's title shows the expected count. Beyond listing, the
 * tests cover refresh, rotation, sorting, search with highlighting, the row menu with its delete
 * confirmation screen, the multi-select delete screen, and settings kept across launches.
 */
package com.raldavik.bookreader.pdb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.raldavik.bookreader.pdb2.fragment.ListBooksFragment;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.vo.Book;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class ListBooksActivityTest extends AppTestCase {

	private ListBooksActivity mActivity;

	private ListBooksActivity launchList() throws Exception {
		mActivity = (ListBooksActivity) startLauncher();
		return mActivity;
	}

	/**
	 * Tab titles carry the row count, as in Book list (4), so they show when a background load has
	 * finished.
	 */
	private String tabText(final int index) {
		return mActivity.getActionBar().getTabAt(index).getText().toString();
	}

	private void waitForTab(final int index, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return tabText(index).equals(text);
			}
		});
	}

	private void selectTab(int index) throws Exception {
		ActionBar actionBar = mActivity.getActionBar();
		actionBar.selectTab(actionBar.getTabAt(index));
		settle();
	}

	private ListView list() {
		return (ListView) mActivity.findViewById(android.R.id.list);
	}

	/**
	 * Chapter index 0 marks the book as started, which the read history needs in order to list it;
	 * the new row id is kept on the Book.
	 */
	private Book history(String fileName, String title, long readDate, long readTime) {
		Book book = new Book();
		book.mFileName = fileName;
		book.mBookTitle = title;
		book.mReadDate = readDate;
		book.mReadTime = readTime;
		book.mReadingChapterIndex = 0;
		book.mType = Book.TYPE_READ_HISTORY;
		book.mId = new Helper(RuntimeEnvironment.getApplication()).addBook(book);
		return book;
	}

	private void bookmark(String fileName, String title, String name) {
		Book book = new Book();
		book.mFileName = fileName;
		book.mBookTitle = title;
		book.mReadingChapterIndex = 1;
		book.mBookmarkName = name;
		book.mType = Book.TYPE_BOOKMARK;
		new Helper(RuntimeEnvironment.getApplication()).addBook(book);
	}

	@Test
	public void launcherScansStorageAndListsBooks() throws Exception {
		addBook("one.pdb", "第一本書", 5, "第一章", "第二章", "第三章");
		// Books in sub folders are found too.
		addBook("more/two.updb", "第二本書", 5, "上篇", "下篇");
		// Upper case extensions, and a folder with a dot in its name.
		addBook("THREE.PDB", "第三本書", 5, "第一章");
		addBook("more.books/FOUR.UPDB", "第四本書", 5, "第一章");

		launchList();
		waitForTab(0, "Book list (4)");

		ArrayList<String> titles = rows(list(), R.id.title);
		assertEquals(4, titles.size());
		assertTrue(titles.containsAll(Arrays.asList("第一本書", "第二本書", "第三本書", "第四本書")));
		// The first launch shows the manual.
		assertNotNull(mActivity.getFragmentManager().findFragmentByTag("manual"));

		// Recreated, as on rotation, the tab keeps its one list.
		mActivity = (ListBooksActivity) recreate(mActivity);
		int lists = 0;
		for (Fragment fragment : mActivity.getFragmentManager().getFragments()) {
			lists += fragment instanceof ListBooksFragment ? 1 : 0;
		}
		assertEquals(1, lists);
		assertEquals(4, rows(list(), R.id.title).size());
	}

	@Test
	public void emptyFolderShowsEmptyText() throws Exception {
		launchList();
		// With no books, the list gives way to the no-books text.
		waitForTab(0, "Book list (0)");
		TextView empty = (TextView) mActivity.findViewById(android.R.id.empty);
		assertEquals(mActivity.getString(R.string.text_no_books), empty.getText().toString());
	}

	@Test
	public void refreshPicksUpAddedAndRemovedFiles() throws Exception {
		File first = addBook("one.pdb", "第一本書", 5, "第一章");
		launchList();
		waitForTab(0, "Book list (1)");

		// Refresh rescans the folder, and the count follows both a file added and a file deleted
		// after launch.
		addBook("two.updb", "第二本書", 5, "上篇");
		clickMenu(mActivity, R.id.menu_refresh);
		waitForTab(0, "Book list (2)");

		assertTrue(first.delete());
		clickMenu(mActivity, R.id.menu_refresh);
		waitForTab(0, "Book list (1)");
		assertEquals(Arrays.asList("第二本書"), rows(list(), R.id.title));
	}

	@Test
	public void readHistoryShowsDateAndTimeAndSorts() throws Exception {
		// The L keeps the product in long: 1000 * 86400 * 365 * 40 is about 1.26e12, far beyond
		// the int range.
		history("b.pdb", "乙書", 1000L * 86400 * 365 * 40, 2 * 60 * 1000);
		history("a.pdb", "甲書", 1000L * 86400 * 365 * 45, 90 * 60 * 1000);
		history("c.pdb", "丙書", 1000L * 86400 * 365 * 42, 30 * 1000);
		launchList();
		selectTab(1);
		waitForTab(1, "Read history (3)");

		// Sorted by file name until a sort is chosen.
		assertEquals(Arrays.asList("1 hour 30 minutes", "2 minutes", "0 minute"), rows(list(), R.id.note_1));
		assertEquals(3, rows(list(), R.id.last_read_date).size());
		assertTrue(rows(list(), R.id.last_read_date).get(0).matches("\\d{4}/\\d+/\\d+"));

		String[][] orders = {
				{ "丙書", "乙書", "甲書" }, // title (view mode is title)
				{ "甲書", "丙書", "乙書" }, // read date, newest first
				{ "乙書", "丙書", "甲書" }, // read date, oldest first
				{ "甲書", "乙書", "丙書" }, // read time, longest first
				{ "丙書", "乙書", "甲書" } }; // read time, shortest first
		// The dialog item index matches the row of orders; choices are tried from last to first,
		// and each is checked against its own expected order.
		for (int choice = orders.length - 1; choice >= 0; choice--) {
			clickMenu(mActivity, R.id.menu_sort);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(d).clickOnItem(choice);
			settle();
				assertEquals("choice " + choice, Arrays.asList(orders[choice]), rows(list(), R.id.title));
		}
	}

	/** The search item of the activity's own options menu, as the action bar shows it. */
	private static MenuItem searchItem(Activity activity) {
		// Reads the activity's private field mMenuItemSearch, so any activity passed here must
		// have one.
		return ReflectionHelpers.getField(activity, "mMenuItemSearch");
	}

	private SearchView search(Activity activity, String query) throws Exception {
		MenuItem item = searchItem(activity);
		item.expandActionView();
		SearchView searchView = (SearchView) item.getActionView();
		// The query is set without submitting, and the list filters as the text changes.
		searchView.setQuery(query, false);
		settle();
		return searchView;
	}

	@Test
	public void bookmarksTabShowsBookmarkNames() throws Exception {
		bookmark("a.pdb", "甲書", "第二章開頭");
		bookmark("b.pdb", "乙書", "好句子");
		launchList();
		selectTab(2);
		waitForTab(2, "Bookmarks (2)");
		assertEquals(Arrays.asList("乙書", "甲書"), rows(list(), R.id.title));
		// Bookmark rows show the book title and, as note_1, the bookmark name, with 乙書 listed
		// before 甲書.
		assertEquals(Arrays.asList("好句子", "第二章開頭"), rows(list(), R.id.note_1));
	}

	@Test
	public void searchFiltersTheTabAndHighlights() throws Exception {
		addBook("a.pdb", "100%純", 5, "一");
		addBook("b.pdb", "A_B", 5, "一");
		addBook("c.pdb", "it's", 5, "一");
		addBook("d.pdb", "AxB", 5, "一");
		launchList();
		waitForTab(0, "Book list (4)");

		// %, _ and ' match only themselves, not as patterns or quotes, so each finds exactly one
		// title.
		search(mActivity, "%");
		assertEquals(Arrays.asList("100%純"), rows(list(), R.id.title));
		search(mActivity, "_");
		assertEquals(Arrays.asList("A_B"), rows(list(), R.id.title));
		search(mActivity, "'");
		assertEquals(Arrays.asList("it's"), rows(list(), R.id.title));
		// Matching ignores case: b finds A_B and AxB, and the highlight span starts at index 2,
		// the B of A_B.
		search(mActivity, "b");
		assertEquals(Arrays.asList("A_B", "AxB"), rows(list(), R.id.title));
		View row = list().getAdapter().getView(0, null, list());
		Spanned title = (Spanned) ((TextView) row.findViewById(R.id.title)).getText();
		BackgroundColorSpan[] spans = title.getSpans(0, title.length(), BackgroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(2, title.getSpanStart(spans[0]));

		// Collapsing the search view clears the filter and brings back all four books.
		searchItem(mActivity).collapseActionView();
		settle();
		assertEquals(4, rows(list(), R.id.title).size());

		// The bookmarks tab also matches the bookmark name.
		bookmark("a.pdb", "100%純", "好句子");
		bookmark("b.pdb", "A_B", "AB");
		selectTab(2);
		search(mActivity, "好");
		// In the bookmarks tab, 好 matches the bookmark name 好句子 though neither title contains it.
		assertEquals(Arrays.asList("好句子"), rows(list(), R.id.note_1));
	}

	/** Long presses the row and picks an item of its context menu; returns the item titles. */
	private ArrayList<String> longPress(int position, int choice) throws Exception {
		// List children are numbered from the first visible row, so the position is shifted to a
		// child index.
		list().getChildAt(position - list().getFirstVisiblePosition()).performLongClick();
		settle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		shadowOf(menu).clickOnItem(choice);
		settle();
		return items;
	}

	/** Answers the confirmation dialog of the delete screen the item menu started. */
	private void confirm(int button) throws Exception {
		// Delete starts a separate screen whose dialog asks for confirmation, so that screen is
		// started before its button is pressed.
		startNext();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	@Test
	public void itemMenuDeletesFileHistoryOrBookmark() throws Exception {
		File a = addBook("a.pdb", "甲書", 5, "一");
		File b = addBook("b.pdb", "乙書", 5, "一");
		history("a.pdb", "甲書", 1000, 1000);
		bookmark("a.pdb", "甲書", "好句子");
		launchList();
		waitForTab(0, "Book list (2)");

		// Book list: Cancel keeps everything, OK removes the file and its row.
		assertEquals(Arrays.asList("List chapters", "Read", "Delete"), longPress(0, 2));
		// Row 0 of the book list is b.pdb here, so Cancel leaves that file and OK removes it.
		confirm(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(b.exists());
		longPress(0, 2);
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitForTab(0, "Book list (1)");
		assertFalse(b.exists());

		// Read history: only the history row goes, though the list mode was last saved as 0.
		selectTab(1);
		waitForTab(1, "Read history (1)");
		longPress(0, 2);
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitForTab(1, "Read history (0)");
		// Deleting from the history leaves the book file a.pdb on storage.
		assertTrue(a.exists());

		// Bookmarks: no chapter list; Delete removes the bookmark.
		selectTab(2);
		waitForTab(2, "Bookmarks (1)");
		assertEquals(Arrays.asList("Read", "Delete"), longPress(0, 1));
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitForTab(2, "Bookmarks (0)");
		// Removing the bookmark leaves the book list count unchanged.
		assertEquals("Book list (1)", tabText(0));

		// List chapters and Read open the book's screens.
		selectTab(0);
		longPress(0, 0);
		assertEquals(ListChaptersActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		longPress(0, 1);
		assertEquals(ViewBookActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	private void tick(ListView list, int position) {
		// A freshly bound row stands in for the clicked view, and the click toggles the row's tick
		// on the delete screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	@Test
	public void deleteScreenDeletesTickedBooks() throws Exception {
		File a = addBook("a.pdb", "甲書", 5, "一");
		File b = addBook("b.pdb", "乙書", 5, "一");
		File c = addBook("c.updb", "丙書", 5, "一");
		launchList();
		waitForTab(0, "Book list (3)");

		clickMenu(mActivity, R.id.menu_delete);
		Activity delete = startNext();
		ListView list = (ListView) delete.findViewById(android.R.id.list);
		// The title counts the ticked rows.
		assertEquals("Delete (0)", delete.getActionBar().getTitle());
		clickMenu(delete, R.id.menu_ok);
		// OK with nothing ticked leaves the screen open.
		assertFalse(delete.isFinishing());
		clickMenu(delete, R.id.menu_select_all);
		assertEquals("Delete (3)", delete.getActionBar().getTitle());
		clickMenu(delete, R.id.menu_select_none);
		assertEquals("Delete (0)", delete.getActionBar().getTitle());

		search(delete, "乙");
		assertEquals(Arrays.asList("乙書"), rows(list, R.id.title));
		tick(list, 0);
		assertEquals("Delete (1)", delete.getActionBar().getTitle());
		searchItem(delete).collapseActionView();
		settle();
		// The tick made while the list was filtered survives clearing the search.
		assertEquals(3, rows(list, R.id.title).size());

		clickMenu(delete, R.id.menu_ok);
		assertTrue(delete.isFinishing());
		assertFalse(b.exists());
		assertTrue(a.exists() && c.exists());
		// The book list behind the delete screen reloads to two books after it finishes.
		waitForTab(0, "Book list (2)");
	}

	@Test
	public void deleteScreenSortsAndDeletesHistoryRecordsOnly() throws Exception {
		File a = addBook("a.pdb", "甲書", 5, "一");
		history("a.pdb", "甲書", 3000, 2 * 60 * 1000);
		history("b.pdb", "乙書", 2000, 3 * 60 * 1000);
		launchList();
		selectTab(1);
		clickMenu(mActivity, R.id.menu_delete);
		Activity delete = startNext();
		ListView list = (ListView) delete.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("甲書", "乙書"), rows(list, R.id.title));

		clickMenu(delete, R.id.menu_sort);
		// Item 3 sorts by read time, longest first: 乙書 with 3 minutes comes before 甲書 with 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		settle();
		assertEquals(Arrays.asList("乙書", "甲書"), rows(list, R.id.title));

		// After the sort, row 1 is 甲書; deleting its history row leaves its file a.pdb in place.
		tick(list, 1);
		clickMenu(delete, R.id.menu_ok);
		assertTrue(delete.isFinishing());
		assertTrue(a.exists());
		waitForTab(1, "Read history (1)");
		assertEquals(Arrays.asList("乙書"), rows(list(), R.id.title));
	}

	@Test
	public void secondLaunchKeepsTextSizeChosenInTheFirst() throws Exception {
		launchList();
		close(mActivity);
		SettingUtils settings = new SettingUtils(RuntimeEnvironment.getApplication());
		// The level is set between launches; the second launch must keep it and must not show the
		// manual again.
		settings.setTextLevel(10);
		launchList();
		assertEquals(10, settings.getTextLevel());
		assertEquals(null, mActivity.getFragmentManager().findFragmentByTag("manual"));
	}

	@Test
	public void searchFollowsTheTabAfterSettingsWereLeftUnchanged() throws Exception {
		history("a.pdb", "甲書", 1000, 1000);
		history("b.pdb", "乙書", 1000, 1000);
		launchList();
		clickMenu(mActivity, R.id.menu_settings);
		// Settings is opened for a result, so it is found through the caller's pending request.
		Activity settings = startForResult(mActivity);
		close(settings);
		// Settings is left without changes and its result handed back before the tab switch, after
		// which search still filters the history tab.
		returnResult(mActivity, settings);
		selectTab(1);
		search(mActivity, "甲");
		assertEquals(Arrays.asList("甲書"), rows(list(), R.id.title));
	}
}
