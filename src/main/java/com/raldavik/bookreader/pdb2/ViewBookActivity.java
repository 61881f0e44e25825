/*
 * Decides whether an opened book goes to its chapter list or straight to the reader, then finishes
 * itself. The book comes either as a Book extra or as a repository path plus a file name. In most
 * branches the read history from Helper is looked up by file name, then created or updated, and
 * that history record is forwarded. When the stored chapter index is still the initial value, the
 * book goes to ListChaptersActivity. Otherwise it goes to a reader activity chosen by the
 * orientation setting.
 */
package com.raldavik.bookreader.pdb2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.raldavik.bookreader.pdb2.parser.HaodooParser;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.utils.FileUtils;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.vo.Book;
import com.raldavik.bookreader.pdb2.vo.HaodooHeader;

import java.io.File;

public class ViewBookActivity extends BaseActivity {
	
	/**
	 * The caller's repository path; it must equal the configured directory name for the file-name
	 * route to proceed.
	 */
	private static final String EXTRA_REPOSITORY_PATH = "repository_path";
	
	private SettingUtils mSettingUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSettingUtils = new SettingUtils(this);
		
		Book book = getIntent().getParcelableExtra(EXTRA_BOOK);
		if (book != null) {
			// File-type books are not checked for existence here. A history whose mId equals
			// INIT_ID means no record exists for this file name.
			if (book.mType == Book.TYPE_FILE) {				
				Helper helper = new Helper(this);
				Book history = helper.getHistory(book.mFileName);
				if (history.mId != Book.INIT_ID) {
					// The same file name with a different title is treated as a new book. Read
					// time and reading position reset to the start, and the chapter list opens.
					if (!history.mBookTitle.equals(book.mBookTitle)) {
						history.mBookTitle = book.mBookTitle;
						history.mReadDate = System.currentTimeMillis();
						history.mReadTime = 0;
						history.mReadingChapterIndex = Book.INIT_READING_CHAPTER_INDEX;
						history.mReadingChapterOffset = 0;
						
						helper.updateBook(history);
						
						Toast.makeText(this, R.string.text_book_changed, Toast.LENGTH_SHORT).show();
						startListChapters(history);
					} else {
						if (history.mReadingChapterIndex == Book.INIT_READING_CHAPTER_INDEX) {
							Toast.makeText(this, R.string.text_not_read, Toast.LENGTH_SHORT).show();
							startListChapters(history);
						} else {
							startReadBook(history);
						}
					}
				} else {
					// A new history record is saved, and the id from addBook is kept on it before
					// forwarding.
					Toast.makeText(this, R.string.text_not_read, Toast.LENGTH_SHORT).show();
					
					history.mFileName = book.mFileName;
					history.mBookTitle = book.mBookTitle;
					history.mReadDate = System.currentTimeMillis();
					history.mType = Book.TYPE_READ_HISTORY;
					history.mId = helper.addBook(history);
					
					startListChapters(history);
				}
			} else if (book.mType == Book.TYPE_READ_HISTORY) {
				File file = new File(FileUtils.getRepositoryFilePath(mSettingUtils, book.mFileName));
				if (file.exists()) {
					// file exists
					if (book.mReadingChapterIndex == Book.INIT_READING_CHAPTER_INDEX) {
						Toast.makeText(this, R.string.text_not_read, Toast.LENGTH_SHORT).show();
						startListChapters(book);
					} else {
						startReadBook(book);
					}
				} else {
					// file doesn't exist
					Toast.makeText(this, getString(R.string.text_file_not_found, book.mFileName), Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				// Any other type carries its own chapter index and offset, which replace the
				// stored position before the reader opens.
				File file = new File(FileUtils.getRepositoryFilePath(mSettingUtils, book.mFileName));
				if (file.exists()) {
					// file exists
					Helper helper = new Helper(this);
					Book history = helper.getHistory(book.mFileName);
					if (history.mId != Book.INIT_ID) {
						// the book has been read
						if (!history.mBookTitle.equals(book.mBookTitle)) {
							// book title has changed
							history.mBookTitle = book.mBookTitle;
							history.mReadDate = System.currentTimeMillis();
							history.mReadTime = 0;
							// Unlike the file-type branch, a title change keeps the incoming
							// position instead of resetting it, and goes straight to the reader.
							history.mReadingChapterIndex = book.mReadingChapterIndex;
							history.mReadingChapterOffset = book.mReadingChapterOffset;
							
							helper.updateBook(history);
							
							Toast.makeText(this, R.string.text_book_changed, Toast.LENGTH_SHORT).show();
							startReadBook(history);
						} else {
							// book title not changed
							history.mReadingChapterIndex = book.mReadingChapterIndex;
							history.mReadingChapterOffset = book.mReadingChapterOffset;
							
							helper.updateBook(history);
							
							startReadBook(history);
						}
					} else {
						// the book has not been added to history
						history.mFileName = book.mFileName;
						history.mBookTitle = book.mBookTitle;
						history.mReadDate = System.currentTimeMillis();
						history.mReadingChapterIndex = book.mReadingChapterIndex;
						history.mReadingChapterOffset = book.mReadingChapterOffset;
						history.mType = Book.TYPE_READ_HISTORY;
						history.mId = helper.addBook(history);
						
						startReadBook(history);
					}
				} else {
					// file doesn't exist
					Toast.makeText(this, getString(R.string.text_file_not_found, book.mFileName), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		} else {
			String path = getIntent().getStringExtra(EXTRA_REPOSITORY_PATH);
			// A null path also fails this comparison and ends with the link-failed toast.
			if (!mSettingUtils.getDirectoryName().equals(path)) {
				// path differs from repository
				Toast.makeText(this, R.string.text_link_failed, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				String fileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
				// Covers both a null and an empty file name.
				if (!TextUtils.isEmpty(fileName)) {
					// file name not empty
					File file = new File(FileUtils.getRepositoryFilePath(mSettingUtils, fileName));
					if (file.exists()) {
						// file exists
						Helper helper = new Helper(this);
						Book history = helper.getHistory(fileName);
						if (history.mId != Book.INIT_ID) {
							// the book has been read
							if (history.mReadingChapterIndex == Book.INIT_READING_CHAPTER_INDEX) {
								Toast.makeText(this, R.string.text_not_read, Toast.LENGTH_SHORT).show();
								startListChapters(history);
							} else {
								startReadBook(history);
							}
						} else {
							// the book has not been added to history
							try {
								// The header is parsed only to get the title for the new history
								// record. The finally block closes the parser even if parsing
								// throws, and the outer catch handles failures from the
								// constructor too.
								HaodooParser parser = new HaodooParser(file);
								HaodooHeader header;
								try {
									header = parser.parseHeader();
								} finally {
									parser.close();
								}
								
								history.mFileName = fileName;
								history.mBookTitle = header.mTitle;
								history.mReadDate = System.currentTimeMillis();
								history.mType = Book.TYPE_READ_HISTORY;
								history.mId = helper.addBook(history);
								
								Toast.makeText(this, R.string.text_not_read, Toast.LENGTH_SHORT).show();
					            startListChapters(history);
							} catch (Exception e) {
								// some error occurred while parsing the file
								Toast.makeText(this, R.string.text_parse_header_failed, Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					} else {
						// file doesn't exist
						Toast.makeText(this, getString(R.string.text_file_not_found, fileName), Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					// file name is empty
					Toast.makeText(this, R.string.text_book_not_found, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
	
	/**
	 * Finishes after starting the chapter list, so this activity does not stay on the back stack.
	 */
	private void startListChapters(Book book) {
		Intent intent = new Intent(this, ListChaptersActivity.class);
		intent.putExtra(EXTRA_BOOK, book);
	    startActivity(intent);
	    
	    finish();
	}
	
	private void startReadBook(Book book) {
		Intent intent;
        // Horizontal opens ReadBookActivityLite; any other orientation value opens
        // ReadBookActivity.
        if (mSettingUtils.getOrientation() == Constants.ORIENTATION_HORIZONTAL) {
        	intent = new Intent(this, ReadBookActivityLite.class);
        } else {
        	intent = new Intent(this, ReadBookActivity.class);
        }
        intent.putExtra(EXTRA_BOOK, book);
        startActivity(intent);
        
        finish();
	}
}
