package com.raldavik.bookreader.pdb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ListBooksActivityTest extends AppTestCase {

	private ListBooksActivity mActivity;

	private ListBooksActivity launchList() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		mActivity = (ListBooksActivity) launch(
				Class.forName(intent.getComponent().getClassName()).asSubclass(ListBooksActivity.class), intent);
		return mActivity;
	}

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

	private ListView list() {
		return (ListView) mActivity.findViewById(android.R.id.list);
	}

	@Test
	public void launcherScansStorageAndListsBooks() throws Exception {
		addBook("one.pdb", "第一本書", 5, "第一章", "第二章", "第三章");
		addBook("more/two.updb", "第二本書", 5, "上篇", "下篇");

		launchList();
		waitForTab(0, "Book list (2)");

		ArrayList<String> titles = rows(list(), R.id.title);
		assertEquals(2, titles.size());
		assertTrue(titles.contains("第一本書"));
		assertTrue(titles.contains("第二本書"));
		// The first launch shows the manual.
		assertNotNull(mActivity.getFragmentManager().findFragmentByTag("manual"));
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, mActivity.getActionBar().getNavigationMode());
	}
}
