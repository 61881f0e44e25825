/*
 * Shows a parsed book as turnable pages. Each chapter's text is read from the file between two
 * record offsets, cut into page start offsets, and drawn into the page switcher's previous,
 * current and next pages. Turning a page either moves mPageIndex within the chapter or loads the
 * neighbouring chapter, and it keeps the Book's chapter index and offset current so bookmarks and
 * saved progress point at the shown page. onResume builds the parser and header,
 * onWindowFirstFocused loads the content, and a background count then fills the cumulative page
 * totals that make global page numbers known.
 */
package com.raldavik.bookreader.pdb2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavik.bookreader.pdb2.dialog.BookInfoDialog;
import com.raldavik.bookreader.pdb2.dialog.DialogFactory;
import com.raldavik.bookreader.pdb2.dialog.InputBookmarkNameDialog;
import com.raldavik.bookreader.pdb2.dialog.InputPageNumberDialog;
import com.raldavik.bookreader.pdb2.dialog.InputTextLevelDialog;
import com.raldavik.bookreader.pdb2.parser.HaodooParser;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.utils.CommonUtils;
import com.raldavik.bookreader.pdb2.utils.FileUtils;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.view.Page;
import com.raldavik.bookreader.pdb2.view.PageSwitcher;
import com.raldavik.bookreader.pdb2.vo.Book;
import com.raldavik.bookreader.pdb2.vo.HaodooHeader;

import java.util.ArrayList;
import java.util.List;

public class ReadBookActivity extends BaseActivity {
	private static final String TAG = ReadBookActivity.class.getSimpleName();
	/**
	 * Milliseconds the quick-turn panel stays up after the last menu or button use before the
	 * handler thread hides it.
	 */
	private static final int CONTROL_PANEL_DISMISS_INTERVAL = 5000;
	/**
	 * Fade length in milliseconds, shared by the show and dismiss animations of the panel and its
	 * buttons.
	 */
	private static final int CONTROL_PANEL_ANIMATION_DURATION = 300;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_MANUAL = 0;
	private static final int DIALOG_TEXT_SIZE = 1;
	private static final int DIALOG_TEXT_COLOR = 2;
	private static final int DIALOG_BACKGROUND_COLOR = 3;
	private static final int DIALOG_BOOKMARKS = 4;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int REQUEST_BOOK_INFO = 0;
	private static final int REQUEST_INPUT_PAGE_NUMBER = 1;
	private static final int REQUEST_INPUT_BOOKMARK_NAME = 2;
	private static final int REQUEST_INPUT_TEXT_LEVEL = 3;
	private static final int REQUEST_SELECT_BOOKMARK = 4;
	/**
	 * The only message code that NonUiHandler acts on.
	 */
	private static final int MESSAGE_DISMISS_CONTROL_PANEL = 0;
	private SettingUtils mSettingUtils;
	private Book mBook;
	private Helper mHelper;
	private HaodooParser mParser;
	private HaodooHeader mBookHeader;
	/**
	 * Columns per page and characters per column, from Page.getDisplayParams. Both drive the page
	 * splitting in getContentIndices and CountPageTask, and both are refreshed when the text level
	 * changes.
	 */
	private int mColumnCount;
	private int mTextLength;
	/**
	 * One-based page number across the whole book. The value 0 means the totals are not counted
	 * yet, and while it is 0 the page labels and the goto item are withheld.
	 */
	private int mPageNumber = 0;
	/**
	 * Cumulative page totals: entry i is the number of pages in chapters 0 through i. Chapter i
	 * therefore starts at global page mPageCounts[i-1] + 1.
	 */
	private ArrayList<Integer> mPageCounts;
	/**
	 * Start offsets into mContent of each page of the current chapter; the list always holds at
	 * least the entry 0.
	 */
	private ArrayList<Integer> mContentIndices;
	/**
	 * Index into mContentIndices of the page shown now.
	 */
	private int mPageIndex;
	private String mContent;
	/**
	 * Wall-clock times used to add the time since the last resume to mBook.mReadingTime.
	 */
	private long mMillisResume = 0;
	private long mMillisPause = 0;
	/**
	 * Set when the chapter list is opened, so that the next onPause folds the session time into
	 * the total read time.
	 */
	private boolean mUpdateReadTime;
	private AlphaAnimation mAnimShow;
	private AlphaAnimation mAnimDismiss;
	private int mTextColor;
	private int mBackgroundColor;
	private int mTextLevel;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	private ChapterListAdapter<String> mDrawerAdapter;
	private PageSwitcher mPageSwitcher;
	private View mControlPanel;
	private ImageButton mButtonPrevious;
	private ImageButton mButtonNext;
	/**
	 * Whether a page exists before or after the current one. These are kept in step with the
	 * switcher's flags and decide whether the panel buttons show.
	 */
	private boolean mAllowPrevious;
	private boolean mAllowNext;
	/**
	 * Handler on a private HandlerThread. It only schedules the panel dismissal, and it hands the
	 * view change back to the UI thread.
	 */
	private NonUiHandler mNonUiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read);
		setTitleText(null);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		// The book to read comes from the launching intent; if it is absent, the activity finishes
		// below.
		mBook = getIntent().getParcelableExtra(EXTRA_BOOK);
		mHelper = new Helper(this);
		mSettingUtils = new SettingUtils(this);
		mBackgroundColor = mSettingUtils.getBackgroundColor();
		mTextColor = mSettingUtils.getTextColor();
		mTextLevel = mSettingUtils.getTextLevel();
		Page.DisplayParams params = Page.getDisplayParams(this, mSettingUtils);
		mColumnCount = params.columnCount;
		mTextLength = params.textLength;
		// One pair of fade animations is reused for the panel and both buttons.
		mAnimShow = new AlphaAnimation(0.0f, 1.0f);
		mAnimShow.setDuration(CONTROL_PANEL_ANIMATION_DURATION);
		mAnimDismiss = new AlphaAnimation(1.0f, 0.0f);
		mAnimDismiss.setDuration(CONTROL_PANEL_ANIMATION_DURATION);
		findViews();
		// finish() does not stop this method, so the handler thread and page switcher are still
		// set up; onPause and onDestroy use them unconditionally.
		if (mBook == null) {
			finish();
		}
		// The looper of this thread is quit in onDestroy.
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		mNonUiHandler = new NonUiHandler(thread.getLooper());
		if (mSettingUtils.isWakeLockEnabled()) {
			mPageSwitcher.setKeepScreenOn(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's restored open or closed state.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts a new timed session; only opening the chapter list sets
		// mUpdateReadTime again.
		mUpdateReadTime = false;
		mMillisResume = System.currentTimeMillis();
		// The parser is built once per activity instance, and later resumes reuse it.
		if (mFirstCreate && mBook != null && mParser == null) {
			try {
				mParser = new HaodooParser(FileUtils.getRepositoryFilePath(getContext(), mBook.mFileName));
				mBookHeader = mParser.parseHeader();
				// A null header leaves the drawer without an adapter and makes
				// onWindowFirstFocused skip loading content.
				if (mBookHeader != null) {
					mDrawerAdapter = new ChapterListAdapter<String>(getContext(), R.layout.simple_item,
							mBookHeader.mChapters);
					mDrawerList.setAdapter(mDrawerAdapter);
					mDrawerList.setOnItemClickListener(mDrawerAdapter);
				}
			} catch (Exception e) {
				// Any failure opening the file or parsing the header ends the activity.
				Toast.makeText(this, R.string.text_parse_header_failed, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	protected void onWindowFirstFocused() {
		// The manual shows only on the first read ever; the flag is cleared before the dialog is
		// shown.
		if (mSettingUtils.isFirstLaunchRead()) {
			mSettingUtils.setFirstLaunchRead(false);
			showDialog(DIALOG_MANUAL);
		}
		if (mParser != null && mBookHeader != null) {
			mPageSwitcher.reviseTextLevelParams(this);
			mPageSwitcher.reviseTextColor(this);
			mPageSwitcher.reviseBackgroundColor(this);
			mPageSwitcher.setBookTitle(CommonUtils.convertSymbols(mBook.mBookTitle));
			mPageSwitcher.setOnMoveListener(new PageSwitcher.OnMoveListener() {
				@Override
				public void onMoveNext() {
					onNext();
				}

				@Override
				public void onMovePrevious() {
					onPrevious();
				}
			});
			// Makes index correct if record offsets changed.
			int count = mBookHeader.mRecordOffsets.size();
			// Chapter i's text lies between offsets i+1 and i+2, so the highest usable index is
			// count-3; for example, 10 offsets allow chapters 0 to 7. A stored index beyond that
			// moves to the last usable chapter, at its start.
			if (mBook.mReadingChapterIndex > count - 3) {
				mBook.mReadingChapterIndex = count - 3;
				mBook.mReadingChapterOffset = 0;
			}
			long offsetBegin = mBookHeader.mRecordOffsets.get(mBook.mReadingChapterIndex + 1);
			long offsetEnd = mBookHeader.mRecordOffsets.get(mBook.mReadingChapterIndex + 2);
			try {
				// Loads the chapter, splits it into page starts, finds the page holding the saved
				// offset and draws all three pages. It then starts the page count in the
				// background.
				mContent = mParser.getContent(offsetBegin, offsetEnd);
				mContentIndices = getContentIndices(mContent);
				mPageIndex = getPageIndex();
				setTexts();
				new CountPageTask().execute();
			} catch (Exception e) {
				e.printStackTrace();
				// Without page starts no page can be turned.
				if (mContentIndices == null) {
					mPageSwitcher.setOnMoveListener(null);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// A pending dismissal is dropped and the panel is hidden at once, so the panel is not left
		// showing on return.
		mNonUiHandler.removeMessages(MESSAGE_DISMISS_CONTROL_PANEL);
		if (mControlPanel.getVisibility() != View.GONE) {
			mControlPanel.setVisibility(View.GONE);
		}
		if (mBook != null && mContent != null) {
			mMillisPause = System.currentTimeMillis();
			// Adds the time since the last resume. When mUpdateReadTime is set, as after opening
			// the chapter list, the session time moves into the total read time and is cleared.
			mBook.mReadingTime += (mMillisPause - mMillisResume);
			if (mUpdateReadTime) {
				mBook.mReadTime += mBook.mReadingTime;
				mBook.mReadingTime = 0;
			}
			// The book is saved off the UI thread.
			new UpdateBookTask().execute();
		}
		super.onPause();	
	}

	@Override
	protected void onDestroy() {
		// Stops the handler thread, so no dismissal message can run after this.
		mNonUiHandler.getLooper().quit();
		if (mSettingUtils.isWakeLockEnabled()) {
			mPageSwitcher.setKeepScreenOn(false);
		}
		mPageSwitcher.setOnMoveListener(null);
		mPageSwitcher.destroy();
		if (mBook != null && mContent != null) {
			// Final save: stamps the read date, folds the session time into the total, and writes
			// the book on the calling thread.
			mBook.mReadDate = System.currentTimeMillis();
			mBook.mReadTime += mBook.mReadingTime;
			mBook.mReadingTime = 0;
			mHelper.updateBook(mBook);
		}
		if (mParser != null) {
			try {
				// A failure to close is only logged.
				mParser.close();
			} catch (Exception e) {
				Log.e("KAIM", e.getMessage(), e);
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.read_book, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		if (!drawerOpen) {
			// Goto needs the cumulative totals, so it shows only once mPageNumber is known.
			if (mPageNumber > 0) {
				menu.findItem(R.id.menu_goto).setVisible(true);
			} else {
				menu.findItem(R.id.menu_goto).setVisible(false);
			}
			// The color-mode item names the mode it switches to.
			if (mSettingUtils.isNightMode()) {
				menu.findItem(R.id.menu_color_mode).setTitle(R.string.text_color_mode_day);
			} else {
				menu.findItem(R.id.menu_color_mode).setTitle(R.string.text_color_mode_night);
			}
		} else {
			menu.findItem(R.id.menu_goto).setVisible(false);
		}
		// All reading items are hidden while the chapter drawer is open.
		menu.findItem(R.id.menu_bookmarks).setVisible(!drawerOpen);
		menu.findItem(R.id.menu_quick_turn).setVisible(!drawerOpen);
		menu.findItem(R.id.menu_reading_settings).setVisible(!drawerOpen);
		menu.findItem(R.id.menu_information).setVisible(!drawerOpen);
		menu.findItem(R.id.menu_chapters).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The drawer toggle gets the home button first.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			handled = true;
		} else {
			switch (item.getItemId()) {
			case R.id.menu_bookmarks:
				showDialog(DIALOG_BOOKMARKS);
				handled = true;
				break;
			case R.id.menu_quick_turn:
				// Shows quick turn control panel and schedules its dismissal.
				if (mControlPanel.getVisibility() != View.VISIBLE) {
					// Each button shows only where a page exists in that direction.
					if (mAllowPrevious) {
						mButtonPrevious.setVisibility(View.VISIBLE);
					} else {
						mButtonPrevious.setVisibility(View.GONE);
					}
					if (mAllowNext) {
						mButtonNext.setVisibility(View.VISIBLE);
					} else {
						mButtonNext.setVisibility(View.GONE);
					}
					mControlPanel.startAnimation(mAnimShow);
					mControlPanel.setVisibility(View.VISIBLE);
				}
				// Each use restarts the countdown, so the panel hides five seconds after the last
				// interaction.
				mNonUiHandler.removeMessages(MESSAGE_DISMISS_CONTROL_PANEL);
				mNonUiHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS_CONTROL_PANEL, CONTROL_PANEL_DISMISS_INTERVAL);
				handled = true;
				break;
			case R.id.menu_goto:
				Intent inputPageNumber = new Intent(this, InputPageNumberDialog.class);
				// The dialog gets the book's total page count, which is the last cumulative total.
				// This item is visible only after counting, so mPageCounts is set.
				inputPageNumber.putExtra(EXTRA_PAGE_COUNT, mPageCounts.get(mPageCounts.size() - 1));
				inputPageNumber.putExtra(EXTRA_PAGE_NUMBER, mPageNumber);
				startActivityForResult(inputPageNumber, REQUEST_INPUT_PAGE_NUMBER);
				handled = true;
				break;
			case R.id.menu_color_mode:
				changeColorMode();
				handled = true;
				break;
			case R.id.menu_text_size:
				Intent textLevel = new Intent(this, InputTextLevelDialog.class);
				startActivityForResult(textLevel, REQUEST_INPUT_TEXT_LEVEL);
				handled = true;
				break;
			case R.id.menu_text_color:
				showDialog(DIALOG_TEXT_COLOR);
				handled = true;
				break;
			case R.id.menu_background_color:
				showDialog(DIALOG_BACKGROUND_COLOR);
				handled = true;
				break;
			case R.id.menu_help:
				showDialog(DIALOG_MANUAL);
				handled = true;
				break;
			case R.id.menu_information:
				Intent bookInfo = new Intent(this, BookInfoDialog.class);
				bookInfo.putExtra(EXTRA_BOOK, mBook);
				if (mPageNumber != 0) {
					// Page count is passed only after pages have been counted.
					bookInfo.putExtra(EXTRA_PAGE_COUNT, mPageCounts.get(mPageCounts.size() - 1));
				}
				// mReadingTime does not include the current session until onPause, so the time
				// since resume is added here.
				bookInfo.putExtra(BookInfoDialog.EXTRA_READING_TIME, mBook.mReadingTime
						+ System.currentTimeMillis() - mMillisResume);
				startActivityForResult(bookInfo, REQUEST_BOOK_INFO);
				handled = true;
				break;
			case R.id.menu_chapters:
				// Leave this reading book activity so that the current reading time should be updated as soon as possible.
				mUpdateReadTime = true;
				Intent chapters = new Intent(this, ListChaptersActivity.class);
				chapters.putExtra(EXTRA_BOOK, mBook);
				startActivity(chapters);
				handled = true;
				break;
			default:
				break;
			}
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and then reused. Each dismiss listener compares
		// the stored setting with the cached value and redraws only when it changed.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MANUAL:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.text_user_manual)
					.setMessage(R.string.user_manual_read)
					.setNeutralButton(R.string.text_ok, null).create();
			break;
		case DIALOG_TEXT_SIZE:
			dialog = DialogFactory.getTextSizeDialog(this, DIALOG_TEXT_SIZE);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					int textLevel = mSettingUtils.getTextLevel();
					if (mTextLevel != textLevel) {
						mTextLevel = textLevel;
						updateTextLevel();
					}
				}
			});
			break;
		case DIALOG_TEXT_COLOR:
			dialog = DialogFactory.getTextColorDialog(this, DIALOG_TEXT_COLOR);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					int textColor = mSettingUtils.getTextColor();
					if (mTextColor != textColor) {
						mTextColor = textColor;
						mPageSwitcher.reviseTextColor(getContext());
					}
				}
			});
			break;
		case DIALOG_BACKGROUND_COLOR:
			dialog = DialogFactory.getBackgroundColorDialog(this, DIALOG_BACKGROUND_COLOR);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					int backgroundColor = mSettingUtils.getBackgroundColor();
					if (mBackgroundColor != backgroundColor) {
						mBackgroundColor = backgroundColor;
						mPageSwitcher.reviseBackgroundColor(getContext());
					}
				}
			});
			break;
		case DIALOG_BOOKMARKS:
			// Item 0 adds a bookmark at the current chapter and page; item 1 opens the bookmark
			// list for this file.
			String[] items = {getString(R.string.text_bookmarks_add), getString(R.string.text_bookmarks_view)};
			dialog = new AlertDialog.Builder(this).setTitle(R.string.text_bookmarks).setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								Intent inputNameIntent = new Intent(getContext(), InputBookmarkNameDialog.class);
								inputNameIntent.putExtra(EXTRA_CHAPTER_INDEX, mBook.mReadingChapterIndex);
								inputNameIntent.putExtra(EXTRA_PAGE_NUMBER, mPageNumber);
								startActivityForResult(inputNameIntent, REQUEST_INPUT_BOOKMARK_NAME);
							} else {
								Intent selectBookmarkIntent = new Intent(getContext(), ListBookmarksActivity.class);
								selectBookmarkIntent.putExtra(EXTRA_FILE_NAME, mBook.mFileName);
								startActivityForResult(selectBookmarkIntent, REQUEST_SELECT_BOOKMARK);
							}
							dialog.dismiss();
						}
					}).create();
			break;
		}
		// Ids not handled here fall back to the base class.
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored for every request.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_BOOK_INFO) {
				// Updates read times.
				Book book = data.getParcelableExtra(EXTRA_BOOK);
				// The info dialog may have changed the read times, so both are copied back.
				if (book != null) {
					mBook.mReadTime = book.mReadTime;
					mBook.mReadingTime = book.mReadingTime;
				}
			} else if (requestCode == REQUEST_INPUT_PAGE_NUMBER) {
				// Goes to the input page directly.
				int pageNumber = data.getIntExtra(EXTRA_PAGE_NUMBER, 0);
				// gotoPage ignores 0, which is the default when the extra is missing.
				gotoPage(pageNumber);
			} else if (requestCode == REQUEST_INPUT_BOOKMARK_NAME) {
				// Adds bookmark and saves it.
				String bookmarkName = data.getStringExtra(EXTRA_BOOKMARK_NAME);
				// A bookmark is stored as a separate Book of type TYPE_BOOKMARK. It holds the
				// current chapter and offset, not the page number.
				Book book = new Book();
				book.mFileName = mBook.mFileName;
				book.mBookTitle = mBook.mBookTitle;
				book.mReadingChapterIndex = mBook.mReadingChapterIndex;
				book.mReadingChapterOffset = mBook.mReadingChapterOffset;
				book.mBookmarkName = bookmarkName;
				book.mType = Book.TYPE_BOOKMARK;
				mHelper.addBook(book);
			} else if (requestCode == REQUEST_INPUT_TEXT_LEVEL) {
				// Updates text level and redraws pages.
				int textLevel = mSettingUtils.getTextLevel();
				// The text level dialog saves the setting itself; the cached level tells whether
				// the pages must be laid out again.
				if (mTextLevel != textLevel) {
					mTextLevel = textLevel;
					updateTextLevel();
				}
			} else if (requestCode == REQUEST_SELECT_BOOKMARK) {
				// Jumps to the selected bookmark.
				Book bookmark = data.getParcelableExtra(EXTRA_BOOK);
				// Content is reloaded only when the bookmark is in another chapter; the bookmark's
				// offset then picks the page through getPageIndex.
				if (mBook.mReadingChapterIndex != bookmark.mReadingChapterIndex) {
					mBook.mReadingChapterIndex = bookmark.mReadingChapterIndex;
					updateContent();
				}
				mBook.mReadingChapterOffset = bookmark.mReadingChapterOffset;
				mPageIndex = getPageIndex();
				// The global number comes from the cumulative totals, so before they are counted
				// it stays unknown (0) and the count sets it.
				if (mPageNumber != 0) {
					if (mBook.mReadingChapterIndex > 0) {
						// Example: totals [5, 12], chapter 1 and page index 2 give 5 + 2 + 1 = 8.
						mPageNumber = mPageCounts.get(mBook.mReadingChapterIndex - 1) + mPageIndex + 1;
					} else {
						mPageNumber = mPageIndex + 1;
					}
				}
				setTexts();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// With volume control on, volume up turns to the previous page and volume down to the
		// next; all other keys go to the base class.
		if (mSettingUtils.isVolumeControlEnabled()) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				mPageSwitcher.movePrevious(true);
				handled = true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				mPageSwitcher.moveNext(true);
				handled = true;
			}
		}
		if (!handled) {
			super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (mSettingUtils.isVolumeControlEnabled()) {
			// Releases of the volume keys are consumed as well, so the whole key press stays with
			// the page turn.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				handled = true;
			}
		}
		if (!handled) {
			super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	private void findViews() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// ActionBarDrawerToggle ties together the the proper interactions between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.text_drawer_open, R.string.text_drawer_close) {
            // Closing the drawer restores the empty title and the menu. Opening it shows the
            // chapters title, refreshes the menu to hide the reading items, and redraws the list
            // so the current chapter is highlighted.
            @Override
			public void onDrawerClosed(View view) {
                setTitleText(null);
                invalidateOptionsMenu();
            }

            @Override
			public void onDrawerOpened(View drawerView) {
                setTitleText(R.string.text_chapters);
                invalidateOptionsMenu();
                mDrawerAdapter.notifyDataSetChanged();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mPageSwitcher = (PageSwitcher) findViewById(R.id.switcher);
		mControlPanel = findViewById(R.id.control_panel);
		mButtonPrevious = (ImageButton) findViewById(R.id.button_previous);
		mButtonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap moves only when a page exists that way, and every tap restarts the
				// dismissal countdown.
				if (mAllowPrevious) {
					mPageSwitcher.movePrevious(false);
				}
				mNonUiHandler.removeMessages(MESSAGE_DISMISS_CONTROL_PANEL);
				mNonUiHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS_CONTROL_PANEL, CONTROL_PANEL_DISMISS_INTERVAL);
			}
		});
		mButtonNext = (ImageButton) findViewById(R.id.button_next);
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAllowNext) {	
					mPageSwitcher.moveNext(false);
				}
				mNonUiHandler.removeMessages(MESSAGE_DISMISS_CONTROL_PANEL);
				mNonUiHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS_CONTROL_PANEL, CONTROL_PANEL_DISMISS_INTERVAL);
			}
		});
	}
	
	private void checkControlButtons() {
		// The buttons are faded in or out to match mAllowPrevious and mAllowNext only while the
		// panel is visible. A hidden panel is brought in line when the quick-turn item next shows
		// it.
		if (mControlPanel.getVisibility() == View.VISIBLE) {
			if (mButtonPrevious.getVisibility() == View.VISIBLE) {
				if (!mAllowPrevious) {
					mButtonPrevious.startAnimation(mAnimDismiss);
					mButtonPrevious.setVisibility(View.GONE);
				}
			} else {
				if (mAllowPrevious) {
					mButtonPrevious.startAnimation(mAnimShow);
					mButtonPrevious.setVisibility(View.VISIBLE);
				}
			}
			if (mButtonNext.getVisibility() == View.VISIBLE) {
				if (!mAllowNext) {
					mButtonNext.startAnimation(mAnimDismiss);
					mButtonNext.setVisibility(View.GONE);
				}
			} else {
				if (mAllowNext) {
					mButtonNext.startAnimation(mAnimShow);
					mButtonNext.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void changeColorMode() {
		// Switching mode swaps the stored settings. The resulting text color, background color and
		// text level are each applied only if they differ from the cached value.
		if (mSettingUtils.isNightMode()) {
			mSettingUtils.setDayMode();
		} else {
			mSettingUtils.setNightMode();
		}
		int textColor = mSettingUtils.getTextColor();
		if (mTextColor != textColor) {
			mTextColor = textColor;
			mPageSwitcher.reviseTextColor(getContext());
		}
		int bgColor = mSettingUtils.getBackgroundColor();
		if (mBackgroundColor != bgColor) {
			mBackgroundColor = bgColor;
			mPageSwitcher.reviseBackgroundColor(getContext());
		}
		int textLevel = mSettingUtils.getTextLevel();
		if (mTextLevel != textLevel) {
			mTextLevel = textLevel;
			updateTextLevel();
		}
	}

	private void updateTextLevel() {
		// Redraws pages after changing text size.
		mPageSwitcher.reviseTextLevelParams(this);
		// A new text size changes the column count and column length, so the chapter is split
		// again. The saved chapter offset keeps the reader on the page that contains it.
		Page.DisplayParams params = Page.getDisplayParams(this, mSettingUtils);
		mColumnCount = params.columnCount;
		mTextLength = params.textLength;
		mContentIndices = getContentIndices(mContent);
		mPageIndex = getPageIndex();
		setTexts();
		// The old totals no longer match, so the page number is unknown until the recount
		// finishes.
		mPageNumber = 0;
		new CountPageTask().execute();
	}
	
	private void updateContent() {
		// Reads the current chapter's text from record offsets index+1 and index+2 and splits it
		// again; callers set mPageIndex and the chapter offset afterwards.
		long offsetBegin = mBookHeader.mRecordOffsets.get(mBook.mReadingChapterIndex + 1);
		long offsetEnd = mBookHeader.mRecordOffsets.get(mBook.mReadingChapterIndex + 2);
		mContent = mParser.getContent(offsetBegin, offsetEnd);
		mContentIndices = getContentIndices(mContent);
	}

	private void gotoPage(int pageNumber) {
		// Zero, or the page already shown, does nothing.
		if (pageNumber > 0 && mPageNumber != pageNumber) {
			mPageNumber = pageNumber;
			// Computes index of chapter and page.
			int size = mPageCounts.size();
			// Picks the first chapter whose cumulative total reaches the page. With totals [5, 12,
			// 20], page 8 gives chapter 1 and page index 8 - 1 - 5 = 2.
			int chapterIndex = 0;
			for (int i = 0; i < size; i++) {
				if (pageNumber <= mPageCounts.get(i)) {
					chapterIndex = i;
					break;
				}
			}
			if (chapterIndex > 0) {
				mPageIndex = mPageNumber - 1 - mPageCounts.get(chapterIndex - 1);
			} else {
				mPageIndex = mPageNumber - 1;
			}
			// Only a change of chapter reloads content.
			if (mBook.mReadingChapterIndex != chapterIndex) {
				mBook.mReadingChapterIndex = chapterIndex;
				updateContent();
			}
			// Stores the page start as the reading offset used for bookmarks and saving.
			mBook.mReadingChapterOffset = mContentIndices.get(mPageIndex);
			setTexts();
		} else {
			return;
		}
	}

	/**
	 * The jump lands on the first page of the chapter, whose global number is the previous
	 * chapter's total + 1. Before the pages are counted the number stays unknown (0).
	 */
	private void gotoChapter(int chapterIndex) {
		// Selecting the chapter already being read does nothing.
		if (chapterIndex != mBook.mReadingChapterIndex) {
			if (mPageNumber != 0) {
				int pageNumber = 1;
				if (chapterIndex > 0) {
					pageNumber = mPageCounts.get(chapterIndex - 1) + 1;
				}
				mPageNumber = pageNumber;
			}
			mPageIndex = 0;
			mBook.mReadingChapterIndex = chapterIndex;
			updateContent();
			// Landing on index 0 makes the stored offset the first page start, which is 0.
			mBook.mReadingChapterOffset = mContentIndices.get(mPageIndex);
			setTexts();
		}
	}

	private void onPrevious() {
		// Cleared first and set again by setPreviousPage. At the book's start it stays false,
		// which hides the previous button.
		mAllowPrevious = false;
		if (mPageIndex > 0) {
			// Updates current page.
			if (mPageNumber != 0) {
				mPageNumber--;
			}
			mPageIndex--;
			// Book offset for bookmarking.
			mBook.mReadingChapterOffset = mContentIndices.get(mPageIndex);
			setPreviousPage();
			mPageSwitcher.setHasNext(true);
			mAllowNext = true;
		} else if (mBook.mReadingChapterIndex > 0) {
			// Reloads new content.
			if (mPageNumber != 0) {
				mPageNumber--;
			}
			mBook.mReadingChapterIndex--;
			// Going back across a chapter boundary lands on the previous chapter's last page.
			updateContent();
			mPageIndex = mContentIndices.size() - 1;
			// Book offset for bookmarking.
			mBook.mReadingChapterOffset = mContentIndices.get(mPageIndex);
			setPreviousPage();
			// After a backward move a next page always exists.
			mPageSwitcher.setHasNext(true);
			mAllowNext = true;
		} else {
			// Shows message that informs user of reaching the first page.
			CommonUtils.showStaticShortToast(getContext(), R.string.text_book_begin);
		}
		// Brings the panel buttons in line with the new flags.
		checkControlButtons();
	}

	private void onNext() {
		// Cleared first and set again by setNextPage. At the book's end it stays false.
		mAllowNext = false;
		if (mPageIndex < mContentIndices.size() - 1) {
			// Updates current page.
			if (mPageNumber != 0) {
				mPageNumber++;
			}
			mPageIndex++;
			// Book offset for bookmarking.
			mBook.mReadingChapterOffset = mContentIndices.get(mPageIndex);
			setNextPage();
			mPageSwitcher.setHasPrevious(true);
			mAllowPrevious = true;
		} else if (mBook.mReadingChapterIndex < mBookHeader.mChapters.size() - 1
				&& mBook.mReadingChapterIndex < mBookHeader.mRecordOffsets.size() - 3) {
			// Reloads new content.
			if (mPageNumber != 0) {
				mPageNumber++;
			}
			// The next chapter must exist both in the chapter list and in the record offsets.
			// Entering it starts at its first page, whose offset is 0.
			mBook.mReadingChapterIndex++;
			updateContent();
			mPageIndex = 0;
			// Book offset for bookmarking.
			mBook.mReadingChapterOffset = 0;
			setNextPage();
			mPageSwitcher.setHasPrevious(true);
			mAllowPrevious = true;
		} else {
			// Shows message that informs user of reaching the last page.
			CommonUtils.showStaticShortToast(getContext(), R.string.text_book_end);
		}
		checkControlButtons();
	}

	private void setTexts() {
		// Draws the current page from its start offset, then fills both neighbours.
		// mContentIndices and mPageIndex must already match mContent.
		Page current = mPageSwitcher.getCurrentPage();
		current.setText(mContent, mContentIndices.get(mPageIndex));
		current.setChapterName(mBookHeader.mChapters.get(mBook.mReadingChapterIndex));
		if (mPageNumber != 0) {
			current.setPageNumber(mPageNumber);
		}
		setPreviousPage();
		setNextPage();
	}

	private void setPreviousPage() {
		Page previous = mPageSwitcher.getPreviousPage();
		// Inside the chapter, the previous page is the previous page start. At a chapter's first
		// page it is the last page of the previous chapter, read from offsets index and index+1
		// and split on the spot.
		if (mPageIndex > 0) {
			previous.setText(mContent, mContentIndices.get(mPageIndex - 1));
			previous.setChapterName(mBookHeader.mChapters.get(mBook.mReadingChapterIndex));
			if (mPageNumber != 0) {
				previous.setPageNumber(mPageNumber - 1);
			}
			mPageSwitcher.setHasPrevious(true);
			mAllowPrevious = true;
		} else if (mBook.mReadingChapterIndex > 0) {
			long offsetBegin = mBookHeader.mRecordOffsets.get(mBook.mReadingChapterIndex);
			long offsetEnd = mBookHeader.mRecordOffsets.get(mBook.mReadingChapterIndex + 1);
			String content = mParser.getContent(offsetBegin, offsetEnd);
			ArrayList<Integer> indices =getContentIndices(content);
			previous.setText(content, indices.get(indices.size() - 1));
			previous.setChapterName(mBookHeader.mChapters.get(mBook.mReadingChapterIndex - 1));
			if (mPageNumber != 0) {
				previous.setPageNumber(mPageNumber - 1);
			}
			mPageSwitcher.setHasPrevious(true);
			mAllowPrevious = true;
		} else {
			// At the first page of the book there is no previous page.
			mPageSwitcher.setHasPrevious(false);
			mAllowPrevious = false;
		}
	}
	
	private void setNextPage() {
		Page next =mPageSwitcher.getNextPage();
		// Inside the chapter, the next page is the next page start. At the last page it is the
		// first page of the next chapter, read from offsets index+2 and index+3 and drawn from
		// offset 0 without splitting.
		if (mPageIndex < mContentIndices.size() - 1) {		
			next.setText(mContent, mContentIndices.get(mPageIndex + 1));
			next.setChapterName(mBookHeader.mChapters.get(mBook.mReadingChapterIndex));
			if (mPageNumber != 0) {
				next.setPageNumber(mPageNumber + 1);
			}
			mPageSwitcher.setHasNext(true);
			mAllowNext = true;
		} else if  (mBook.mReadingChapterIndex < mBookHeader.mChapters.size() - 1
				&& mBook.mReadingChapterIndex < mBookHeader.mRecordOffsets.size() - 3) {
			long offsetBegin = mBookHeader.mRecordOffsets.get(mBook.mReadingChapterIndex + 2);
			long offsetEnd = mBookHeader.mRecordOffsets.get(mBook.mReadingChapterIndex + 3);
			String content = mParser.getContent(offsetBegin, offsetEnd);
			next.setText(content, 0);
			next.setChapterName(mBookHeader.mChapters.get(mBook.mReadingChapterIndex + 1));
			if (mPageNumber != 0) {
				next.setPageNumber(mPageNumber + 1);
			}
			mPageSwitcher.setHasNext(true);
			mAllowNext = true;
		} else {
			mPageSwitcher.setHasNext(false);
			mAllowNext = false;
		}
	}

	private int getPageIndex() {
		// Returns the last page whose start is at or before the saved offset. With starts [0, 120,
		// 250], an offset of 130 gives 1, and an offset below every start gives 0.
		int ret = 0;
		int count = mContentIndices.size();
		for (int i = (count - 1); i >= 0; i--) {
			if (mBook.mReadingChapterOffset >= mContentIndices.get(i)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	private ArrayList<Integer> getContentIndices(String content) {
		// Collects the start offset of every page in the content.
		ArrayList<Integer> indices = new ArrayList<Integer>();
		// A page is mColumnCount columns. A column ends at the next '\r' if it lies within
		// mTextLength characters, skipping it and the character after it; otherwise the column
		// takes mTextLength characters. Empty content yields just [0].
		int begin = 0;
		int totalLength = content.length();
		indices.add(begin);
		while (begin < totalLength) {
			for (int i = 0; i < mColumnCount; i++) {
				if (begin < totalLength) {
					// Finds the first '\r' in this column.
					int feed = content.indexOf("\r", begin);
					// With no '\r' left, feed is -1 and the column takes the full length.
					int length = feed - begin;
					if (length <= mTextLength && feed != -1) {
						begin = feed + 2;
					} else {
						begin += mTextLength;
					}
				}
			}
			// Example with 2 columns of 10 on "abc\r\n" followed by 15 letters (20 characters):
			// column one ends at the break, so begin is 5; column two takes 10, so begin is 15;
			// the starts are [0, 15]. An offset at or past the end is not added.
			if (begin < totalLength) {
				indices.add(begin);
			}
		}
		return indices;
	}
	
	private class NonUiHandler extends Handler {
		public NonUiHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			// Runs on the handler thread, so the view change is posted back to the UI thread.
			// While mOnPause is set, the dismissal is skipped.
			switch (msg.what) {
			case MESSAGE_DISMISS_CONTROL_PANEL:
				if (!mOnPause) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mControlPanel.startAnimation(mAnimDismiss);
							mControlPanel.setVisibility(View.GONE);
						}
					});
				}
				break;
			}
		}
		
	}
	
	// Tasks
	
	private class CountPageTask extends AsyncTask<Object, Object, Boolean> {
		// Filled in the background and handed to mPageCounts on the UI thread only once complete,
		// so readers never see partial totals.
		private ArrayList<Integer> mCounts = new ArrayList<Integer>();
		/**
		 * Repeats the splitting rule of getContentIndices over every chapter, reading each chapter
		 * from its record offsets and adding the running total after it. For example, chapters of
		 * 5, 7 and 8 pages give [5, 12, 20]. Any exception leaves the result false, and the totals
		 * are then not used.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = false;
			int pageNumber = 0;
			try {
				int size = mBookHeader.mChapters.size();
				for (int i = 0; i < size; i++) {
					long offsetBegin = mBookHeader.mRecordOffsets.get(i + 1);
					long offsetEnd = mBookHeader.mRecordOffsets.get(i + 2);
					String content = mParser.getContent(offsetBegin, offsetEnd);
					int begin = 0;
					int totalLength = content.length();
					while (begin < totalLength) {
						for (int j = 0; j < mColumnCount; j++) {
							if (begin < totalLength) {
								// Finds the first '\r' in this column.
								int feed = content.indexOf("\r", begin);
								int length = feed - begin;
								if (length <= mTextLength && feed != -1) {
									// The text length of this column is less than predefined text length.
									begin = feed + 2; // Skips the line break after the paragraph.
								} else {
									begin += mTextLength;
								}
							}
						}
						// One page is counted per pass over mColumnCount columns, so empty content
						// adds no pages.
						pageNumber++;
					}
					mCounts.add(pageNumber);
				}
				result = true;
			} catch (Exception e) {
				Log.e("KAIM", e.getMessage(), e);
			}
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Page numbers become known only here, after a complete count. Until then mPageNumber
			// stays 0, which hides the goto item and suppresses page labels.
			if (!mOnBackPressed && result) {
				// mOnBackPressed skips the update while the user is leaving.
				mPageCounts = mCounts;
				if (mBook.mReadingChapterIndex > 0) {
					mPageNumber = mPageCounts.get(mBook.mReadingChapterIndex - 1) + mPageIndex + 1;
				} else {
					mPageNumber = mPageIndex + 1;
				}
				mPageSwitcher.getCurrentPage().setPageNumber(mPageNumber);
				// The neighbour labels are set to one less and one more than the current number.
				mPageSwitcher.getPreviousPage().setPageNumber(mPageNumber - 1);
				mPageSwitcher.getNextPage().setPageNumber(mPageNumber + 1);
				invalidateOptionsMenu(); // Refreshes menu items.
			}
		}
	}
	
	private class UpdateBookTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			// Writes the book's position and times off the UI thread.
			mHelper.updateBook(mBook);
			return null;
		}
	}

	// Adapters
	
	protected class ChapterListAdapter <T> extends ArrayAdapter<T> implements AdapterView.OnItemClickListener {
		private int mTextViewResourceId;
		private ColorStateList mTextColorStateList;
		private ColorStateList mTextColorStateListHighlight;
		public ChapterListAdapter(Context context, int textViewResourceId, List<T> objects) {
			super(context, textViewResourceId, objects);
			// Keeps the row layout id for newView; each row is later colored with either the plain
			// or the highlight color list.
			mTextViewResourceId = textViewResourceId;
			// Color of plain text.
			mTextColorStateList = getResources().getColorStateList(R.color.drawer_text);
			// Color of current reading chapter.
			mTextColorStateListHighlight = getResources().getColorStateList(R.color.drawer_text_highlight);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null;
			if (convertView == null) {
				// Recycled rows keep their holder tag, so only new rows are inflated.
				ret = newView(parent);
			} else {
				ret = convertView;
			}
			bindView(ret, position);
			return ret;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Jumps to the tapped chapter's first page, then closes the drawer.
			gotoChapter(position);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		private View newView(ViewGroup parent) {
			View view = LayoutInflater.from(getContext()).inflate(mTextViewResourceId, parent, false);
			ItemViewHolder holder = new ItemViewHolder();
			holder.text = (TextView) view.findViewById(R.id.text);
			view.setTag(holder);
			return view;
		}
		private void bindView(View view, int position) {
			// Rows stay unbound until the header is parsed.
			if (mBookHeader != null) {
				ItemViewHolder holder = (ItemViewHolder) view.getTag();
				String chapter = mBookHeader.mChapters.get(position);
				// Converts symbols for display.
				chapter = CommonUtils.convertSymbols(chapter);
				holder.text.setText(chapter);
				// The row of the chapter being read gets the highlight colors. The list is
				// refreshed when the drawer opens, so the highlight follows chapter changes.
				if (position != mBook.mReadingChapterIndex) {
					holder.text.setTextColor(mTextColorStateList);
				} else {
					holder.text.setTextColor(mTextColorStateListHighlight);
				}
			}
		}
		/**
		 * Caches the row's text view so that bindView does not look it up again.
		 */
		private class ItemViewHolder {
			TextView text;
		}
	}
}
