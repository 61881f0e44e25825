/*
 * Hosts three action-bar tabs (book files, read history and bookmarks), each showing a
 * ListBooksFragment in its own list mode, and drives search, sort, settings and the repository
 * rescan for them. onCreate reopens the tab saved as the list mode, shows a manual dialog on the
 * first launch, then rescans the repository folder on a background task, behind a non-cancelable
 * progress dialog, when its last-modified time differs from the stored one. Fragments register an
 * OnSearchInputListener, and query edits, sort changes and view-mode changes all reach them
 * through it, with null meaning no filter. The selected tab is saved back as the list mode before
 * opening the delete screen and in onDestroy.
 */
package com.raldavik.bookreader.pdb2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.raldavik.bookreader.pdb2.fragment.ListBooksFragment;
import com.raldavik.bookreader.pdb2.parser.HaodooParser;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.utils.FileUtils;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.vo.Book;
import com.raldavik.bookreader.pdb2.vo.HaodooHeader;

import java.util.ArrayList;

public class ListBooksActivity extends BaseActivity {

  /**
   * Fragment tags let each TabListener find a fragment the FragmentManager restored, so recreation
   * does not add a second copy.
   */
  private static final String TAG_BOOK_LIST_TAB = "book_list";
  private static final String TAG_READ_HISTORY_TAB = "read_history";
  private static final String TAG_BOOKMARKS_TAB = "bookmarks";

  /**
   * Request code matched in onActivityResult to recognise the return from settings.
   */
  private static final int REQUEST_SETTINGS = 0;

  /**
   * Receives the current filter text, or null when search is collapsed or the activity is in list
   * mode.
   */
  public static interface OnSearchInputListener {
    void onUpdate(CharSequence input);
  }

  private SettingUtils mSettingUtils;

  /**
   * Set by fragments through setListVisibility; onPrepareOptionsMenu shows sort and delete only
   * while it is true.
   */
  private boolean mListVisible = false;
  private boolean mGoToSettings = false;

  /**
   * MODE_LIST or MODE_SEARCH, switched by the search action view's expand and collapse callbacks.
   */
  private int mMode;
  private int mViewMode;
  private int mSortMode;

  /**
   * Tab positions, recorded as the tabs are added in order (0, 1, 2) and compared with the
   * selected navigation index to map a tab back to its list mode.
   */
  private int mNavigationIndexBookList;
  private int mNavigationIndexReadHistory;
  private int mNavigationIndexBookmarks;

  private OnSearchInputListener mOnSearchInputListener;

  private MenuItem mMenuItemSearch;
  private SearchView mSearchView;

  private ProgressDialogFragment mProgressDialog;
  private SortDialogFragment mSortDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitleText(R.string.app_name);

    mSettingUtils = new SettingUtils(this);
    mMode = MODE_LIST;

    mViewMode = mSettingUtils.getViewMode();

    mSortMode = mSettingUtils.getSortMode();

    // The saved list mode picks the tab selected at start; any unknown value falls back to the
    // file list.
    int listMode = mSettingUtils.getListMode();
    if (listMode != Constants.LIST_MODE_FILE && listMode != Constants.LIST_MODE_READ_HISTORY
            && listMode != Constants.LIST_MODE_BOOKMARK) {
      listMode = Constants.LIST_MODE_FILE;
    }

    int navigationIndex = 0;
    ActionBar actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    // add book list tab
    mNavigationIndexBookList = navigationIndex;
    ActionBar.Tab tab = actionBar.newTab().setText(R.string.text_book_list)
            .setTabListener(new TabListener<ListBooksFragment>(this,
                    TAG_BOOK_LIST_TAB,
                    ListBooksFragment.class,
                    Constants.LIST_MODE_FILE,
                    navigationIndex));
    // The second argument selects the tab; exactly one of the three addTab calls passes true
    // because listMode was clamped to the three known modes.
    actionBar.addTab(tab, (listMode == Constants.LIST_MODE_FILE));
    navigationIndex++;

    mNavigationIndexReadHistory = navigationIndex;
    // add read history tab
    tab = actionBar.newTab().setText(R.string.text_read_history)
            .setTabListener(new TabListener<ListBooksFragment>(this,
                    TAG_READ_HISTORY_TAB,
                    ListBooksFragment.class,
                    Constants.LIST_MODE_READ_HISTORY,
                    navigationIndex));
    actionBar.addTab(tab, (listMode == Constants.LIST_MODE_READ_HISTORY));
    navigationIndex++;

    mNavigationIndexBookmarks = navigationIndex;
    // add bookmarks tab
    tab = actionBar.newTab().setText(R.string.text_bookmarks)
            .setTabListener(new TabListener<ListBooksFragment>(this,
                    TAG_BOOKMARKS_TAB,
                    ListBooksFragment.class,
                    Constants.LIST_MODE_BOOKMARK,
                    navigationIndex));
    actionBar.addTab(tab, (listMode == Constants.LIST_MODE_BOOKMARK));
    navigationIndex++;

    // The manual dialog is shown once on the very first launch. A fresh install has no old text
    // level to update, so the update runs only on a later launch of an older install.
    if (mSettingUtils.isFirstLaunchList()) {
      mSettingUtils.setFirstLaunchList(false);
      mSettingUtils.setFirstLaunch89(false);

      showManualDialog();
    } else if (mSettingUtils.isFirstLaunch89()) {
      mSettingUtils.setFirstLaunch89(false);
      mSettingUtils.updateTextLevel();
    }

    // false rescans only when the repository's last-modified time differs from the stored one.
    checkRepository(false);
  }

  @Override
  protected void onDestroy() {
    // Persists the current tab so the next onCreate reopens it.
    updateListMode();

    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.list_books, menu);

    mMenuItemSearch = menu.findItem(R.id.menu_search);
    if (mMenuItemSearch != null) {
      mMenuItemSearch.setOnActionExpandListener(mSearchViewExpandListener);

      mSearchView = (SearchView) mMenuItemSearch.getActionView();
      mSearchView.setOnQueryTextListener(mQueryTextListener);
    }

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Refresh shows only on the book list tab; sort shows only on the read history tab and only
    // while the list is visible; delete shows whenever the list is visible.
    int currentTabIndex = getActionBar().getSelectedNavigationIndex();

    if (currentTabIndex == mNavigationIndexBookList) {
      menu.findItem(R.id.menu_refresh).setVisible(true);
    } else {
      menu.findItem(R.id.menu_refresh).setVisible(false);
    }

    if (mListVisible) {
      if (currentTabIndex == mNavigationIndexReadHistory) {
        menu.findItem(R.id.menu_sort).setVisible(true);
      } else {
        menu.findItem(R.id.menu_sort).setVisible(false);
      }

      menu.findItem(R.id.menu_delete).setVisible(true);
    } else {
      menu.findItem(R.id.menu_sort).setVisible(false);
      menu.findItem(R.id.menu_delete).setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.menu_delete: {
        // Saves the current tab before leaving, so the tab choice is kept even if this activity is
        // destroyed while the delete screen is open.
        updateListMode();

        Intent intent = new Intent(this, DeleteBooksActivity.class);
        startActivity(intent);

        result = true;
      }
      break;

      case R.id.menu_search: {
        changeMode();

        result = true;
      }
      break;

      case R.id.menu_refresh: {
        // true forces a rescan even when the folder's timestamp is unchanged.
        checkRepository(true);

        result = true;
      }
      break;

      case R.id.menu_sort: {
        showSortDialog();

        result = true;
      }
      break;

      case R.id.menu_settings: {
        // While set, setOnSearchInputListener ignores new listeners. It is cleared when settings
        // returns, whatever its result.
        mGoToSettings = true;

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, REQUEST_SETTINGS);

        result = true;
      }
      break;
    }

    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SETTINGS) {
      mGoToSettings = false;
    }
    // Settings reports what changed as boolean extras keyed by preference names; a missing extra
    // counts as unchanged.
    if (resultCode == RESULT_OK && requestCode == REQUEST_SETTINGS) {
      if (data != null) {
        boolean directoryChanged = data.getBooleanExtra(SettingUtils.PREF_DIRECTORY_NAME, false);
        boolean viewChanged = data.getBooleanExtra(SettingUtils.PREF_VIEW_MODE, false);

        if (directoryChanged) {
          checkRepository(false);
        }

        if (viewChanged) {
          mViewMode = mSettingUtils.getViewMode();
          // doFilter re-sends the current query so fragments rebuild their lists with the new view
          // mode.
          doFilter();
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // In search mode, Back collapses the search view instead of leaving the activity.
    if (mMode == MODE_SEARCH) {
      changeMode();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onSearchRequested() {
    // Search is handled by expanding the menu's SearchView; returning false means no search was
    // launched here.
    changeMode();

    return false;
  }

  /**
   * While settings is open, new listeners are dropped, so the listener registered before leaving
   * stays in place.
   */
  public void setOnSearchInputListener(OnSearchInputListener listener) {
    if (!mGoToSettings) {
      mOnSearchInputListener = listener;
    }
  }

  public void setListVisibility(boolean visible) {
    mListVisible = visible;
  }

  public void setTabText(int index, String text) {
    ActionBar.Tab tab = getActionBar().getTabAt(index);
    // A null tab is skipped rather than dereferenced.
    if (tab != null) {
      tab.setText(text);
    }
  }

  /**
   * Returns null in list mode or before the options menu has created the SearchView.
   */
  public CharSequence getSearchInput() {
    CharSequence input = null;

    if (mMode != MODE_LIST) {
      if (mSearchView != null) {
        input = mSearchView.getQuery();
      }
    }

    return input;
  }

  public static class ManualDialogFragment extends DialogFragment {

    public static ManualDialogFragment newInstance() {
      ManualDialogFragment frag = new ManualDialogFragment();

      return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = new AlertDialog.Builder(getActivity())
              .setTitle(R.string.text_user_manual)
              .setMessage(R.string.user_manual_list)
              .setNeutralButton(R.string.text_ok, null)
              .create();
      return dialog;
    }
  }

  public static class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance() {
      ProgressDialogFragment frag = new ProgressDialogFragment();
      return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      ProgressDialog dialog = new ProgressDialog(getActivity());
      // The scan's length is unknown, so the dialog shows a spinner rather than a percentage.
      dialog.setIndeterminate(true);
      dialog.setMessage(getString(R.string.text_please_wait));
      // Not cancelable, so the user waits until the repository scan finishes. Set on the fragment,
      // which applies its own flag to the dialog.
      setCancelable(false);

      return dialog;
    }
  }

  public static class SortDialogFragment extends DialogFragment {

    /**
     * View and sort modes travel as fragment arguments so the dialog can rebuild itself after
     * recreation.
     */
    public static SortDialogFragment newInstance(int view, int sort) {
      SortDialogFragment frag = new SortDialogFragment();
      Bundle args = new Bundle();
      args.putInt("view", view);
      args.putInt("sort", sort);
      frag.setArguments(args);

      return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog;

      Bundle args = getArguments();
      int view = args.getInt("view");
      int sort = args.getInt("sort");

      String[] items = new String[5];
      // The first item's label follows the view mode, matching case 0 in doSortModeSelect.
      items[0] = (view == Constants.VIEW_MODE_FILE_NAME) ? getString(R.string.text_file_name) : getString(R.string.text_book_title);
      items[1] = getString(R.string.text_read_date_desc);
      items[2] = getString(R.string.text_read_date_asc);
      items[3] = getString(R.string.text_read_time_desc);
      items[4] = getString(R.string.text_read_time_asc);

      // The checked item is the sort mode minus one, so sort 3 checks item 2; a sort of 0 or below
      // checks item 0.
      int defaultItem = 0;
      if (sort > 0) {
        defaultItem = sort - 1;
      }

      dialog = new AlertDialog.Builder(getActivity())
              .setTitle(R.string.text_sort)
              .setSingleChoiceItems(items, defaultItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  ((ListBooksActivity) getActivity()).doSortModeSelect(which);
                }
              })
              .create();

      return dialog;
    }
  }

  private MenuItem.OnActionExpandListener mSearchViewExpandListener = new MenuItem.OnActionExpandListener() {
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
      // Collapsing search sends null so the fragment clears its filter.
      mMode = MODE_LIST;

      if (mOnSearchInputListener != null) {
        mOnSearchInputListener.onUpdate(null);
      }

      return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
      mMode = MODE_SEARCH;

      return true;
    }
  };

  private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextChange(String s) {
      // Filtering is live on every text change; submit adds nothing and just consumes the event.
      if (mOnSearchInputListener != null) {
        mOnSearchInputListener.onUpdate(s);
      }

      return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
      return true;
    }
  };

  /**
   * Maps a sort dialog item to a sort constant, then saves it and refilters only when the mode
   * actually changed; the dialog is dismissed either way. For example, index 0 in file-name view
   * sets SORT_MODE_FILE_NAME, while in title view it sets SORT_MODE_BOOK_TITLE.
   */
  public void doSortModeSelect(int index) {
    boolean doUpdate = false;

    // the first item sorts by file name or by book title, depending on the view mode
    switch (index) {
      case 0: {
        if (mViewMode == Constants.VIEW_MODE_FILE_NAME) {
          if (mSortMode != Constants.SORT_MODE_FILE_NAME) {
            mSortMode = Constants.SORT_MODE_FILE_NAME;
            doUpdate = true;
          }
        } else {
          if (mSortMode != Constants.SORT_MODE_BOOK_TITLE) {
            mSortMode = Constants.SORT_MODE_BOOK_TITLE;
            doUpdate = true;
          }
        }
      }
      break;

      case 1: {
        if (mSortMode != Constants.SORT_MODE_READ_DATE_DESC) {
          mSortMode = Constants.SORT_MODE_READ_DATE_DESC;
          doUpdate = true;
        }
      }
      break;

      case 2: {
        if (mSortMode != Constants.SORT_MODE_READ_DATE_ASC) {
          mSortMode = Constants.SORT_MODE_READ_DATE_ASC;
          doUpdate = true;
        }
      }
      break;

      case 3: {
        if (mSortMode != Constants.SORT_MODE_READ_TIME_DESC) {
          mSortMode = Constants.SORT_MODE_READ_TIME_DESC;
          doUpdate = true;
        }
      }
      break;

      case 4: {
        if (mSortMode != Constants.SORT_MODE_READ_TIME_ASC) {
          mSortMode = Constants.SORT_MODE_READ_TIME_ASC;
          doUpdate = true;
        }
      }
      break;
    }

    if (doUpdate) {
      mSettingUtils.setSortMode(mSortMode);

      doFilter();
    }

    dismissSortDialog();
  }

  private void checkRepository(boolean forceUpdate) {
    // A rescan starts only when external storage is available; it runs on a background task behind
    // the progress dialog.
    if (FileUtils.isExternalStorageAvailable()) {
      long lastModifiedTime = mSettingUtils.getRepositoryLastModifiedTime();
      long currentLastModifiedTime = FileUtils.getRepository(mSettingUtils).lastModified();
      if (forceUpdate || currentLastModifiedTime != lastModifiedTime) {
        showProgressDialog();
        // The timestamp read now is handed to the task and stored only after the scan completes.
        new SyncRepositoryTask().execute(currentLastModifiedTime);
      }
    } else {
      // Without external storage, file-type books are removed from the database and the stored
      // time is reset to 0, so a later check compares the folder's time against 0.
      Helper helper = new Helper(this);
      helper.removeBooks(Book.TYPE_FILE);

      mSettingUtils.setRepositoryLastModifiedTime(0);
    }
  }

  /**
   * Pushes the current query to the registered fragment in search mode, or null in list mode or
   * when no SearchView exists yet.
   */
  private void doFilter() {
    if (mOnSearchInputListener != null) {
      if (mMode != MODE_LIST && mSearchView != null) {
        mOnSearchInputListener.onUpdate(mSearchView.getQuery());
      } else {
        mOnSearchInputListener.onUpdate(null);
      }
    }
  }

  /**
   * Toggles search by expanding or collapsing the action view; the expand listener then sets
   * mMode.
   */
  private void changeMode() {
    if (mMode == MODE_LIST) {
      if (mMenuItemSearch != null) {
        mMenuItemSearch.expandActionView();
      }
    } else {
      if (mMenuItemSearch != null) {
        mMenuItemSearch.collapseActionView();
      }
    }
  }

  private void updateListMode() {
    int currentTabIndex = getActionBar().getSelectedNavigationIndex();

    // A selected index matching no recorded tab falls back to the file list mode.
    int listMode = Constants.LIST_MODE_FILE;
    if (currentTabIndex == mNavigationIndexBookList) {
      listMode = Constants.LIST_MODE_FILE;
    } else if (currentTabIndex == mNavigationIndexReadHistory) {
      listMode = Constants.LIST_MODE_READ_HISTORY;
    } else if (currentTabIndex == mNavigationIndexBookmarks) {
      listMode = Constants.LIST_MODE_BOOKMARK;
    }

    mSettingUtils.setListMode(listMode);
  }

  private void showManualDialog() {
    DialogFragment dialog = ManualDialogFragment.newInstance();
    dialog.show(getFragmentManager(), "manual");
  }

  private void showProgressDialog() {
    // The reference is kept so the task's onPostExecute can dismiss this dialog.
    mProgressDialog = ProgressDialogFragment.newInstance();
    mProgressDialog.show(getFragmentManager(), "progress");
  }

  private void dismissProgressDialog() {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
  }

  private void showSortDialog() {
    // The reference is kept so doSortModeSelect can dismiss the dialog after a choice.
    mSortDialog = SortDialogFragment.newInstance(mViewMode, mSortMode);
    mSortDialog.show(getFragmentManager(), "sort");
  }

  private void dismissSortDialog() {
    if (mSortDialog != null) {
      mSortDialog.dismiss();
    }
  }

  /**
   * The scan runs in doInBackground off the UI thread; onPostExecute then closes the progress
   * dialog on the UI thread.
   */
  private class SyncRepositoryTask extends AsyncTask<Long, Object, Object> {

    @Override
    protected Long doInBackground(Long... params) {
      // Clears every file-type book first, then re-adds one entry for each file whose header
      // parses, so the stored list matches the folder contents.
      Helper helper = new Helper(ListBooksActivity.this);
      helper.removeBooks(Book.TYPE_FILE);

      ArrayList<Book> books = new ArrayList<Book>();

      ArrayList<String> files = FileUtils.getSupportedFileNames(getContext());
      for (String fileName : files) {
        try {
          HaodooParser parser = new HaodooParser(FileUtils.getRepositoryFilePath(mSettingUtils, fileName));

          HaodooHeader header;
          try {
            // The parser is closed in finally even when header parsing throws.
            header = parser.parseHeader();
          } finally {
            parser.close();
          }
          // A file with a null header is skipped; any exception is logged and that file skipped,
          // so one bad file does not stop the scan.
          if (header != null) {
            Book book = new Book();
            book.mBookTitle = header.mTitle;
            book.mFileName = fileName;
            book.mType = Book.TYPE_FILE;

            books.add(book);
          }
        } catch (Exception ex) {
          Log.e("KAIM", ex.getMessage(), ex);
        }
      }

      // addBooks is called only when at least one header parsed.
      if (books.size() > 0) {
        helper.addBooks(books);
      }

      // The timestamp is stored even when no books were found, so an unchanged folder is not
      // rescanned on the next check.
      mSettingUtils.setRepositoryLastModifiedTime(params[0]);

      return null;
    }

    @Override
    protected void onPostExecute(Object o) {
      // Runs on the UI thread after the scan, whether or not any books were added.
      dismissProgressDialog();
    }
  }

  /**
   * Creates the tab's fragment on first selection, unless the activity restored it from saved
   * state. Later, detach and attach reuse the same instance instead of creating it again.
   */
  public static class TabListener<T extends Fragment> implements ActionBar.TabListener {

    private Fragment mFragment;
    private final Activity mActivity;
    private final String mTag;
    private final Class<T> mClass;
    private final int mListMode;
    private final int mNavigationIndex;

    public TabListener(Activity activity, String tag, Class<T> clz, int listMode, int navigationIndex) {
      mActivity = activity;
      mTag = tag;
      mClass = clz;
      mListMode = listMode;
      mNavigationIndex = navigationIndex;
      // Picks up a fragment restored under this tag, so the first selection after recreation
      // attaches it instead of adding another.
      mFragment = activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
      if (mFragment == null) {
        Bundle args = new Bundle();
        // The arguments tell the fragment which list to show and which tab position it belongs to.
        args.putInt(EXTRA_LIST_MODE, mListMode);
        args.putInt(EXTRA_NAVIGATION_INDEX, mNavigationIndex);

        mFragment = Fragment.instantiate(mActivity, mClass.getName(), args);
        // Added into the activity's content view under the tag that the constructor looks up.
        ft.add(android.R.id.content, mFragment, mTag);
      } else {
        // Attached only when detached, since a restored fragment may already be attached.
        if (mFragment.isDetached()) {
          ft.attach(mFragment);
        }
      }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
      if (mFragment != null) {
        // Detaching removes the fragment's view but keeps the instance for the next selection.
        ft.detach(mFragment);
      }
    }

    /**
     * Reselecting the current tab does nothing.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

  }
}
