/*
 * Holds the app's shared codes for list, view, sort, orientation, text size, color and day/night
 * settings, the column count limits, and the provider's authority, URIs, MIME types, column names
 * and projection indices that ContentProvider and its callers must agree on.
 */
package com.raldavik.bookreader.pdb2.provider;

import android.net.Uri;

public class Constants {

	// 開發者模式
	public static final boolean DEVELOPER_MODE = false;

	// 廣告代號
	public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	// 列表模式
	public static final int LIST_MODE_FILE = 0;
	public static final int LIST_MODE_READ_HISTORY = 1;
	public static final int LIST_MODE_BOOKMARK = 2;

	// 檢視模式
	public static final int VIEW_MODE_FILE_NAME = 0;
	public static final int VIEW_MODE_BOOK_TITLE = 1;

	// 排序模式
	public static final int SORT_MODE_FILE_NAME = 0;
	/**
	 * Sort codes pair a descending and an ascending variant for read date (2, 3) and read time (4,
	 * 5).
	 */
	public static final int SORT_MODE_BOOK_TITLE = 1;
	public static final int SORT_MODE_READ_DATE_DESC = 2;
	public static final int SORT_MODE_READ_DATE_ASC = 3;
    public static final int SORT_MODE_READ_TIME_DESC = 4;
    public static final int SORT_MODE_READ_TIME_ASC = 5;

	// 顯示方位
	public static final int ORIENTATION_HORIZONTAL = 0;
	public static final int ORIENTATION_VERTICAL = 1;

	// 文字大小
	public static final int TEXT_LEVEL_SMALL = 0;
	public static final int TEXT_LEVEL_MEDIUM = 1;
	public static final int TEXT_LEVEL_LARGE = 2;

	// 文字顏色
	public static final int TEXT_COLOR_BLACK = 0;
	/**
	 * Text and background color codes share the values 0 to 3 for black, white, dark gray and
	 * light gray, and differ from 4 up.
	 */
	public static final int TEXT_COLOR_WHITE = 1;
	public static final int TEXT_COLOR_DARK_GRAY = 2;
	public static final int TEXT_COLOR_LIGHT_GRAY = 3;
	public static final int TEXT_COLOR_BLUE = 4;
	public static final int TEXT_COLOR_RED = 5;
	public static final int TEXT_COLOR_ORANGE = 6;

	// 背景顏色
    public static final int BACKGROUND_COLOR_BLACK = 0;
    public static final int BACKGROUND_COLOR_WHITE = 1;
    public static final int BACKGROUND_COLOR_DARK_GRAY = 2;
    public static final int BACKGROUND_COLOR_LIGHT_GRAY = 3;
    public static final int BACKGROUND_COLOR_LIGHT_YELLOW = 4;
    public static final int BACKGROUND_COLOR_LIGHT_BLUE = 5;
    public static final int BACKGROUND_COLOR_LIGHT_GREEN = 6;

	// 字數
	public static final int COLUMN_COUNT_MIN = 7;
	/**
	 * Each text-size default, 15, 12 and 10, lies within the 7 to 18 range.
	 */
	public static final int COLUMN_COUNT_MAX = 18;
	public static final int COLUMN_COUNT_DEFAULT_SMALL_TEXT = 15;
	public static final int COLUMN_COUNT_DEFAULT_MEDIUM_TEXT = 12;
	public static final int COLUMN_COUNT_DEFAULT_LARGE_TEXT = 10;

    // 日夜模式
    public static final int COLOR_MODE_DAY = 0;
    public static final int COLOR_MODE_NIGHT = 1;

	/**
	 * ContentProvider registers its URI matcher under this authority and TABLE_NAME, so the BOOKS
	 * URI path must stay equal to the table name.
	 */
	public static final String AUTHORITY = "com.raldavik.bookreader.pdb2";
	public static final String TABLE_NAME = "books";

	// Paths
	public static final class ContentUris {
		// 電子書
		public static final Uri BOOKS = Uri.parse("content://" + AUTHORITY + "/books");
	}

	// Types
	public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/books";
	/**
	 * ContentProvider.getType returns CONTENT_TYPE_DIR for the table URI and this type for a URI
	 * ending in a row id.
	 */
	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/book";

	// Columns
	public static final class BooksColumn {
		/**
		 * Android cursor adapters expect a column named _id; here it is the autoincrement primary
		 * key.
		 */
		public static final String ID = "_id";
		// 檔案名稱
		public static final String FILE_NAME = "file_name";
		// 內建書名
		public static final String BOOK_TITLE = "book_title";
		// 上次閱讀日期
		public static final String READ_DATE = "read_date";
		// 以閱讀時間
        public static final String READ_TIME = "read_time";
		// 閱讀章節索引
		public static final String READING_CHAPTER_INDEX = "chapter_index";
		// 閱讀章節位置
		public static final String READING_CHAPTER_OFFSET = "chapter_offset";
		// 書籤名稱
        public static final String BOOKMARK_NAME = "bookmark_name";
		// 資料類型
		public static final String TYPE = "type";
		// Projections
		public static final String[] PROJECTION = new String[] {
				ID,
				FILE_NAME,
				BOOK_TITLE,
				READ_DATE,
                READ_TIME,
				READING_CHAPTER_INDEX,
				READING_CHAPTER_OFFSET,
                BOOKMARK_NAME,
				TYPE
		};
	}

	// Column Indices of Projections
	public static final class BooksColumnIndex {
		/**
		 * Each index is the position of its column in BooksColumn.PROJECTION, so these hold only
		 * for cursors queried with that array; reordering one requires reordering the other.
		 */
		public static final int ID = 0;
		public static final int FILE_NAME = 1;
		public static final int BOOK_TITLE = 2;
		public static final int READ_DATE = 3;
        public static final int READ_TIME = 4;
		public static final int READING_CHAPTER_INDEX = 5;
		public static final int READING_CHAPTER_OFFSET = 6;
        public static final int BOOKMARK_NAME = 7;
		public static final int TYPE = 8;
	}

}
