/*
 * Shows a book's title, page count and two reading-time figures taken from the launching Intent,
 * and lets the user zero either figure. onCreate only reads the extras and looks up the views. The
 * BaseActivity hook onWindowFirstFocused fills them in and attaches the clear buttons, or finishes
 * at once when no book was passed. Each clear edits the Book held in mBook and hands it back as
 * the activity result, so the caller receives the changed counters.
 */
package com.raldavik.bookreader.pdb2.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raldavik.bookreader.pdb2.BaseActivity;
import com.raldavik.bookreader.pdb2.R;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.utils.CommonUtils;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.vo.Book;

public class BookInfoDialog extends BaseActivity {

	public static final String EXTRA_READING_TIME = "reading_time";

	/**
	 * -1 marks a page count the caller did not supply; it is shown as the "counting" text instead
	 * of a number.
	 */
	private static final int PAGE_COUNT_NONE = -1;
	/**
	 * A missing reading-time extra defaults to zero, so it adds nothing to the total.
	 */
	private static final int READING_TIME_NONE = 0;

	private Book mBook;
	private int mPageCount;
	private long mReadingTime;

	private TextView mTextBookTitle;
	private TextView mTextPageCount;
	private TextView mTextReadTime;
	private TextView mTextReadingTime;
	private Button mButtonClearReadTime;
	private Button mButtonClearReadingTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_info);

		final Intent intent = getIntent();
		mBook = intent.getParcelableExtra(EXTRA_BOOK);
		mPageCount = intent.getIntExtra(EXTRA_PAGE_COUNT, PAGE_COUNT_NONE);
		mReadingTime = intent.getLongExtra(EXTRA_READING_TIME,
				READING_TIME_NONE);

		mTextBookTitle = (TextView) findViewById(R.id.book_title);
		final SettingUtils settingUtils = new SettingUtils(this);
		// In horizontal orientation the whole page count row is set to GONE, so it takes no space.
		if (settingUtils.getOrientation() == Constants.ORIENTATION_HORIZONTAL) {
			findViewById(R.id.page_count_layout).setVisibility(View.GONE);
		}
		mTextPageCount = (TextView) findViewById(R.id.page_count);
		mTextReadTime = (TextView) findViewById(R.id.read_time);
		mTextReadingTime = (TextView) findViewById(R.id.reading_time);
		mButtonClearReadTime = (Button) findViewById(R.id.clear_read_time);
		mButtonClearReadingTime = (Button) findViewById(R.id.clear_reading_time);
	}

	@Override
	protected void onWindowFirstFocused() {
		if (mBook == null) {
			finish();
			return;
		}

		mTextBookTitle.setText(mBook.mBookTitle);
		// For example, an extra of 120 shows "120", while a missing extra leaves -1 and the
		// counting placeholder.
		if (mPageCount != PAGE_COUNT_NONE) {
			mTextPageCount.setText(String.valueOf(mPageCount));
		} else {
			mTextPageCount.setText(R.string.text_counting);
		}
		// The total is the stored read time plus this session's time passed in the extra.
		mTextReadTime.setText(CommonUtils.getTimeString(this, mBook.mReadTime
				+ mReadingTime));
		mTextReadingTime
				.setText(CommonUtils.getTimeString(this, mReadingTime));
		mButtonClearReadTime.setOnClickListener(mOnClearReadTimeClickListener);
		mButtonClearReadingTime
				.setOnClickListener(mOnClearReadingTimeClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private View.OnClickListener mOnClearReadTimeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mBook.mReadTime = 0;
			// The total still counts this session's time, as shown beside it.
			mTextReadTime.setText(CommonUtils.getTimeString(getContext(),
					mBook.mReadTime + mReadingTime));
			setResult();
		}
	};

	private View.OnClickListener mOnClearReadingTimeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both the book's field and the session copy are zeroed, so after this the total line
			// shows only mBook.mReadTime.
			mBook.mReadingTime = 0;
			mReadingTime = 0;
			mTextReadingTime.setText(CommonUtils.getTimeString(getContext(),
					mBook.mReadingTime));
			mTextReadTime.setText(CommonUtils.getTimeString(getContext(),
					mBook.mReadTime + mBook.mReadingTime));
			setResult();
		}
	};

	/**
	 * Called after every clear. If neither button is pressed, no result is set and the caller gets
	 * the default canceled result without data.
	 */
	private void setResult() {
		Intent data = new Intent();
		data.putExtra(EXTRA_BOOK, mBook);
		setResult(RESULT_OK, data);
	}
}
