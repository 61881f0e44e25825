/*
 * Shows one chapter of a book as plain scrolling text and keeps the reader's place in it. The
 * chapter is read from the book file through HaodooParser on a background task, and afterwards the
 * scroll position is restored. onResume parses the header once, onWindowFirstFocused starts the
 * first load, and the menu moves between chapters, opens bookmarks and changes colors or text
 * size. The reading position lives in mBook as a chapter index plus a character offset into that
 * chapter's text. It is converted to and from a scroll position using the TextView layout, its
 * line height and the panel's top padding. Reading time accumulates between resume and pause and
 * is saved through Helper on pause and destroy.
 */
package com.raldavik.bookreader.pdb2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavik.bookreader.pdb2.dialog.BookInfoDialog;
import com.raldavik.bookreader.pdb2.dialog.DialogFactory;
import com.raldavik.bookreader.pdb2.dialog.InputBookmarkNameDialog;
import com.raldavik.bookreader.pdb2.dialog.InputTextLevelDialog;
import com.raldavik.bookreader.pdb2.parser.HaodooParser;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.utils.CommonUtils;
import com.raldavik.bookreader.pdb2.utils.FileUtils;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.view.Page;
import com.raldavik.bookreader.pdb2.vo.Book;
import com.raldavik.bookreader.pdb2.vo.HaodooHeader;

public class ReadBookActivityLite extends BaseActivity {

    /**
     * Ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_TEXT_SIZE = 0;
    private static final int DIALOG_TEXT_COLOR = 1;
    private static final int DIALOG_BACKGROUND_COLOR = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_BOOKMARKS = 4;

    /**
     * Request codes for startActivityForResult, matched one by one in onActivityResult.
     */
    private static final int REQUEST_BOOK_INFO = 0;
    private static final int REQUEST_INPUT_BOOKMARK_NAME = 1;
    private static final int REQUEST_INPUT_TEXT_LEVEL = 2;
    private static final int REQUEST_SELECT_BOOKMARK = 3;

    // UI
    private ScrollView mPanel;
    private TextView mTextContent;

    /**
     * Book taken from the launching intent; its chapter index, chapter offset and time fields are
     * the reader's state and are what gets written back through Helper.
     */
    private Book mBook;
    private HaodooParser mParser;
    private HaodooHeader mBookHeader;
    /**
     * Chapter text as the parser returned it, before convertSymbols; onPause and onDestroy save
     * nothing while it is still null.
     */
    private String mContent;
    // Set while SetContentTask loads mBook's chapter, when the text shown is not yet that chapter.
    private boolean mLoadingContent;

    private Helper mHelper;
    private SettingUtils mSettingUtils;

    /**
     * Values last applied to the views, compared against SettingUtils after a dialog or mode
     * change so a view is only touched when its value differs.
     */
    private int mBackgroundColor;
    private int mTextColor;
    private int mTextLevel;

    // for reading timer
    private long mMillisResume = 0;
    private long mMillisPause = 0;
    /**
     * Set only by the home button; onPause then folds the session time into mReadTime and zeroes
     * mReadingTime, and each resume clears it again.
     */
    private boolean mUpdateReadTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_lite);
        setTitleText(null);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mBook = getIntent().getParcelableExtra(EXTRA_BOOK);
        mHelper = new Helper(this);
        mSettingUtils = new SettingUtils(this);

        mBackgroundColor = mSettingUtils.getBackgroundColor();
        mTextColor = mSettingUtils.getTextColor();
        mTextLevel = mSettingUtils.getTextLevel();

        findViews();

        if (mBook == null) {
            finish();
        }
        
        // check wakelock settings
        if (mSettingUtils.isWakeLockEnabled()) {
            mPanel.setKeepScreenOn(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // reset flag
        mUpdateReadTime = false;

        mMillisResume = System.currentTimeMillis();

        if (mFirstCreate) {
            if (mBook != null && mParser == null) {
                // The exception is kept so the toast and finish run once, outside the try block,
                // whichever of the two calls threw.
                Exception e = null;
                try {
                    mParser = new HaodooParser(FileUtils.getRepositoryFilePath(getContext(),
                            mBook.mFileName));

                    mBookHeader = mParser.parseHeader();
                } catch (Exception ex) {
                    e = ex;
                }

                if (e != null) {
                    Toast.makeText(this, R.string.text_parse_header_failed,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onWindowFirstFocused() {
        if (mParser != null && mBookHeader != null) {
            showDialog(DIALOG_PROGRESS);

            new SetContentTask().execute();
        }
    }

    @Override
    protected void onPause() {

        if (mBook != null && mContent != null) {
            mMillisPause = System.currentTimeMillis();

            mBook.mReadingTime += (mMillisPause - mMillisResume);

            if (mUpdateReadTime) {
                mBook.mReadTime += mBook.mReadingTime;
                mBook.mReadingTime = 0;
            }

            // update current reading line, unless a chapter is still loading and the offset set
            // for it stands
            if (!mLoadingContent) {
                int y = mPanel.getScrollY()
                        - getResources().getDimensionPixelSize(
                                R.dimen.read_lite_panel_padding_top);

                int lineNumber = y / mTextContent.getLineHeight();
                mBook.mReadingChapterOffset = mTextContent.getLayout()
                        .getLineStart(lineNumber);
            }

            new UpdateBookTask().execute();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // check wakelock settings
        if (mSettingUtils.isWakeLockEnabled()) {
            mPanel.setKeepScreenOn(false);
        }

        if (mBook != null && mContent != null) {
            mBook.mReadDate = System.currentTimeMillis();
            mBook.mReadTime += mBook.mReadingTime;
            mBook.mReadingTime = 0;

            mHelper.updateBook(mBook);
        }

        if (mParser != null) {
            try {
                mParser.close();
            } catch (Exception e) {
                Log.e("KAIM", e.getMessage(), e);
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.read_book_lite, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (hasPrevious()) {
            menu.findItem(R.id.menu_previous).setVisible(true);
        } else {
            menu.findItem(R.id.menu_previous).setVisible(false);
        }

        if (hasNext()) {
            menu.findItem(R.id.menu_next).setVisible(true);
        } else {
            menu.findItem(R.id.menu_next).setVisible(false);
        }

        if (mSettingUtils.isNightMode()) {
            menu.findItem(R.id.menu_color_mode).setTitle(
                    R.string.text_color_mode_day);
        } else {
            menu.findItem(R.id.menu_color_mode).setTitle(
                    R.string.text_color_mode_night);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
        // Flags the exit so the following onPause moves this session's reading time into the total
        // before the chapter list opens.
        case android.R.id.home: 
            mUpdateReadTime = true;
            Intent intent = new Intent(this, ListChaptersActivity.class);
            intent.putExtra(EXTRA_BOOK, mBook);
            startActivity(intent);

            result = true;
            break;    
                
        case R.id.menu_bookmarks:
            showDialog(DIALOG_BOOKMARKS);

            result = true;
            break;

        case R.id.menu_color_mode:
            changeColorMode();

            result = true;
            break;
        case R.id.menu_text_size:
            Intent intentTextSize = new Intent(this, InputTextLevelDialog.class);
            startActivityForResult(intentTextSize, REQUEST_INPUT_TEXT_LEVEL);

            result = true;
            break;
        case R.id.menu_text_color:
            showDialog(DIALOG_TEXT_COLOR);

            result = true;
            break;
        case R.id.menu_background_color:
            showDialog(DIALOG_BACKGROUND_COLOR);

            result = true;
            break;
        case R.id.menu_information:
            Intent intentInfo = new Intent(this, BookInfoDialog.class);
            intentInfo.putExtra(EXTRA_BOOK, mBook);

            // Passes the unsaved session time: the stored mReadingTime plus the time since the
            // last resume, e.g. 60000 stored and resumed 30000 ms ago gives 90000.
            intentInfo.putExtra(BookInfoDialog.EXTRA_READING_TIME, mBook.mReadingTime
                    + System.currentTimeMillis() - mMillisResume);

            startActivityForResult(intentInfo, REQUEST_BOOK_INFO);

            result = true;
            break;
        case R.id.menu_previous:
            goPrevious();

            result = true;
            break;
        case R.id.menu_next:
            goNext();

            result = true;
            break;
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TEXT_SIZE:
            dialog = DialogFactory.getTextSizeDialog(this, DIALOG_TEXT_SIZE);

            // check if text level changed when dialog dismiss
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    int textLevel = mSettingUtils.getTextLevel();

                    // text level has been changed, set new size
                    if (mTextLevel != textLevel) {
                        mTextLevel = textLevel;
                        mTextContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                Page.getTextSize(ReadBookActivityLite.this,
                                        mSettingUtils.getColumnCount()));
                    }
                }
            });
            break;
        case DIALOG_TEXT_COLOR:
            dialog = DialogFactory.getTextColorDialog(this, DIALOG_TEXT_COLOR);

            // check if text color changed when dialog dismiss
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    int textColor = mSettingUtils.getTextColor();

                    // text color has been changed, set new color
                    if (mTextColor != textColor) {
                        mTextColor = textColor;
                        mTextContent.setTextColor(Page.getTextColor(
                                getContext(), mTextColor));
                    }
                }
            });
            break;
        case DIALOG_BACKGROUND_COLOR:
            dialog = DialogFactory.getBackgroundColorDialog(this,
                    DIALOG_BACKGROUND_COLOR);

            // check if background color changed when dialog dismiss
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    int backgroundColor = mSettingUtils.getBackgroundColor();

                    // background color has been changed, set new color
                    if (mBackgroundColor != backgroundColor) {
                        mBackgroundColor = backgroundColor;
                        mPanel.setBackgroundColor(Page.getBackgroundColor(
                                getContext(), mBackgroundColor));
                    }
                }
            });
            break;
        case DIALOG_PROGRESS:
            // Indeterminate and not cancelable, so it stays up until SetContentTask calls
            // removeDialog, which also discards it so the next showDialog builds a fresh one.
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setMessage(getString(R.string.text_please_wait));

            dialog.setCancelable(false);
            break;
        case DIALOG_BOOKMARKS:
            // Order matters: index 0 adds a bookmark and index 1 lists them, matching the which
            // check below.
            final String[] items = new String[2];
            items[0] = getString(R.string.text_bookmarks_add);
            items[1] = getString(R.string.text_bookmarks_view);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.text_bookmarks).setItems(items,
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int which) {

                                    if (which == 0) {
                                        // add bookmark
                                        Intent intent = new Intent(getContext(),
                                                InputBookmarkNameDialog.class);
                                        intent.putExtra(EXTRA_CHAPTER_INDEX,
                                                mBook.mReadingChapterIndex);

                                        // Only the line number is sent to the name dialog; the
                                        // character offset is computed again from the scroll
                                        // position when the name comes back.
                                        int y = mPanel.getScrollY()
                                                - getResources()
                                                        .getDimensionPixelSize(
                                                                R.dimen.read_lite_panel_padding_top);

                                        int lineNumber = y
                                                / mTextContent
                                                        .getLineHeight();
                                        intent.putExtra(EXTRA_LINE_NUMBER,
                                                lineNumber);

                                        startActivityForResult(intent,
                                                REQUEST_INPUT_BOOKMARK_NAME);
                                    } else {
                                        // view bookmarks
                                        Intent intent = new Intent(
                                                getContext(),
                                                ListBookmarksActivity.class);
                                        intent.putExtra(EXTRA_FILE_NAME,
                                                mBook.mFileName);

                                        startActivityForResult(intent,
                                                REQUEST_SELECT_BOOKMARK);
                                    }

                                    dialogInterface.dismiss();
                                }
                            }).create();

            break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branches below read data and its extras without a null check, so each OK result is
        // expected to carry them.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_BOOK_INFO) {
                Book book = data.getParcelableExtra(EXTRA_BOOK);

                if (book != null) {
                    mBook.mReadTime = book.mReadTime;
                    mBook.mReadingTime = book.mReadingTime;
                }
            } else if (requestCode == REQUEST_INPUT_BOOKMARK_NAME) {
                // add bookmark
                String name = data.getStringExtra(EXTRA_BOOKMARK_NAME);

                Book book = new Book();
                book.mFileName = mBook.mFileName;
                book.mBookTitle = mBook.mBookTitle;
                book.mReadingChapterIndex = mBook.mReadingChapterIndex;

                int y = mPanel.getScrollY()
                        - getResources().getDimensionPixelSize(
                                R.dimen.read_lite_panel_padding_top);

                int lineNumber = y / mTextContent.getLineHeight();
                book.mReadingChapterOffset = mTextContent.getLayout()
                        .getLineStart(lineNumber);
                book.mBookmarkName = name;
                book.mType = Book.TYPE_BOOKMARK;

                // insert bookmark into db
                mHelper.addBook(book);
            } else if (requestCode == REQUEST_INPUT_TEXT_LEVEL) {
                // set text level
                int textLevel = mSettingUtils.getTextLevel();
                
                if (mTextLevel != textLevel) {
                    mTextLevel = textLevel;
                    mTextContent
                            .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    Page.getTextSize(this,
                                            mSettingUtils.getColumnCount()));
                }
            } else if (requestCode == REQUEST_SELECT_BOOKMARK) {
                Book bookmark = data.getParcelableExtra(EXTRA_BOOK);
                // The offset is set before any reload so SetContentTask's onPostExecute scrolls to
                // it; within the same chapter only a scroll is needed.
                mBook.mReadingChapterOffset = bookmark.mReadingChapterOffset;

                if (mBook.mReadingChapterIndex != bookmark.mReadingChapterIndex) {
                    mBook.mReadingChapterIndex = bookmark.mReadingChapterIndex;
                    new SetContentTask().execute();
                } else {
                    new ScrollToOffsetTask().execute();
                }
            }
        }
    }

    /**
     * Applies the stored colors and text size, so those fields must be read first.
     */
    private void findViews() {
        mPanel = (ScrollView) findViewById(R.id.panel);
        mPanel.setBackgroundColor(Page.getBackgroundColor(this,
                mBackgroundColor));

        mTextContent = (TextView) findViewById(R.id.content);
        mTextContent.setTextColor(Page.getTextColor(this, mTextColor));
        mTextContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Page.getTextSize(this, mSettingUtils.getColumnCount()));
    }

    private void goPrevious() {
        // Reached only when hasPrevious made the item visible; the offset is reset so the new
        // chapter opens at its top.
        mBook.mReadingChapterIndex--;
        mBook.mReadingChapterOffset = 0;

        showDialog(DIALOG_PROGRESS);

        new SetContentTask().execute();
    }

    private void goNext() {
        mBook.mReadingChapterIndex++;
        mBook.mReadingChapterOffset = 0;

        showDialog(DIALOG_PROGRESS);

        new SetContentTask().execute();
    }

    /**
     * The first chapter is index 0.
     */
    private boolean hasPrevious() {
        boolean result = false;

        if (mBook.mReadingChapterIndex > 0) {
            result = true;
        }

        return result;
    }

    /**
     * With 5 chapters (indexes 0 to 4), next exists up to index 3.
     */
    private boolean hasNext() {
        boolean result = false;

        if (mBook.mReadingChapterIndex < mBookHeader.mChapters.size() - 1) {
            result = true;
        }

        return result;
    }

    /**
     * Toggles day and night mode, then re-reads text color, background and text level, because
     * switching mode may change any of them. Only the views whose value differs are updated.
     */
    private void changeColorMode() {
        if (mSettingUtils.isNightMode()) {
            mSettingUtils.setDayMode();
        } else {
            mSettingUtils.setNightMode();
        }

        // check text color
        int textColor = mSettingUtils.getTextColor();

        // text color has been changed, set new color
        if (mTextColor != textColor) {
            mTextColor = textColor;
            mTextContent.setTextColor(Page.getTextColor(getContext(),
                    mTextColor));
        }

        // check background color
        int backgroundColor = mSettingUtils.getBackgroundColor();

        // background color has been changed, set new color
        if (mBackgroundColor != backgroundColor) {
            mBackgroundColor = backgroundColor;
            mPanel.setBackgroundColor(Page.getBackgroundColor(getContext(),
                    mBackgroundColor));
        }

        // check text level
        int textLevel = mSettingUtils.getTextLevel();

        // text level has been changed, set new size
        if (mTextLevel != textLevel) {
            mTextLevel = textLevel;
            mTextContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    Page.getTextSize(ReadBookActivityLite.this,
                            mSettingUtils.getColumnCount()));
        }
    }

    /**
     * Loads the chapter at mBook.mReadingChapterIndex off the main thread. onPreExecute sets
     * mLoadingContent so that an onPause during the load keeps the stored offset instead of
     * reading it from the old text.
     */
    private class SetContentTask extends AsyncTask<Object, Object, String> {

        @Override
        protected void onPreExecute() {
            mLoadingContent = true;
        }

        @Override
        protected String doInBackground(Object... params) {
            // Chapter i spans from record offset i+1 to record offset i+2; for chapter 0 that is
            // entries 1 and 2, so the list needs at least index+3 entries.
            long offsetBegin = mBookHeader.mRecordOffsets
                    .get(mBook.mReadingChapterIndex + 1);
            long offsetEnd = mBookHeader.mRecordOffsets
                    .get(mBook.mReadingChapterIndex + 2);

            // mContent keeps the unconverted text, while the converted string returned here is
            // what gets shown.
            mContent = mParser.getContent(offsetBegin, offsetEnd);

            return mContent != null ? CommonUtils.convertSymbols(mContent)
                    : null;
        }

        @Override
        protected void onPostExecute(String result) {
            mLoadingContent = false;
            mTextContent.setText(result);

            // A saved offset is scrolled to after layout by ScrollToOffsetTask; otherwise the view
            // starts at the top. A null result shows no text and skips the scroll.
            if (mBook.mReadingChapterOffset > 0 && mContent != null) {
                new ScrollToOffsetTask().execute();
            } else {
                mPanel.scrollTo(0, 0);
            }

            removeDialog(DIALOG_PROGRESS);

            // reset prev/next menu items
            invalidateOptionsMenu();
        }
    }

    /**
     * Saves mBook on a background thread so onPause does not wait on the database.
     */
    private class UpdateBookTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            mHelper.updateBook(mBook);

            return null;
        }

    }

    /**
     * Sleeps 120 ms in the background so the new text is laid out first, then maps the stored
     * character offset to a line and scrolls to it, reversing the conversion in onPause. Nothing
     * happens if the sleep is interrupted or mOnBackPressed is set.
     */
    private class ScrollToOffsetTask extends
            AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;

            try {

                Thread.sleep(120);
                result = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && !mOnBackPressed) {
                int line = mTextContent.getLayout().getLineForOffset(
                        mBook.mReadingChapterOffset);

                mPanel.scrollTo(0, line * mTextContent.getLineHeight()
                        + getResources().getDimensionPixelSize(
                                R.dimen.read_lite_panel_padding_top));
            }
        }

    }
}
