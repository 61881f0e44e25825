/*
 * Holds one row of the books table and carries it between a database Cursor, ContentValues for
 * writing, and an Android Parcel. mType tells a file entry, a read-history entry and a bookmark
 * apart. The Cursor, ContentValues and Parcel paths each depend on a fixed field order or set.
 * mReadingTime crosses the parcel, but populate never reads it and toContentValues never stores
 * it.
 */
package com.raldavik.bookreader.pdb2.vo;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.raldavik.bookreader.pdb2.provider.Constants;

public class Book implements Parcelable {
	public static final long INIT_ID = -1;
	public static final long INIT_READ_DATE = -100000000;
	public static final long INIT_READ_TIME = 0;
	public static final long INIT_READING_TIME = 0;
	public static final int INIT_READING_CHAPTER_INDEX = -1;
	public static final int INIT_READING_CHAPTER_OFFSET = 0;
	public static final int TYPE_FILE = 0;
	public static final int TYPE_READ_HISTORY = 1;
	public static final int TYPE_BOOKMARK = 2;

	public long mId;
	public String mFileName;
	public String mBookTitle;

	public long mReadDate;
	public long mReadTime;
	public int mReadingChapterIndex;
	public int mReadingChapterOffset;
	public long mReadingTime;
	public String mBookmarkName;
	public int mType;


	/**
	 * Starts every field except mFileName, mBookTitle and mType at its INIT_ value, and the
	 * bookmark name at an empty string, so that a new entry has a defined state.
	 */
	public Book(){
		mId=INIT_ID;
		mReadDate=INIT_READ_DATE;
		mReadTime=INIT_READ_TIME;
		mReadingChapterIndex=INIT_READING_CHAPTER_INDEX;
		mReadingChapterOffset=INIT_READING_CHAPTER_OFFSET;
		mReadingTime=INIT_READING_TIME;
		mBookmarkName="";
	}
	/**
	 * Reads columns by position, not by name, so the cursor must sit on a row whose projection
	 * runs id, file name, title, read date, read time, chapter index, chapter offset, bookmark
	 * name, type. Because of the pre-increments, type comes from index 8.
	 */
	public void populate(Cursor cursor){
		int i=0;
		mId=cursor.getLong(i);
		mFileName=cursor.getString(++i);
		mBookTitle=cursor.getString(++i);

		mReadDate=cursor.getLong(++i);
		mReadTime=cursor.getLong(++i);
		mReadingChapterIndex=cursor.getInt(++i);
		mReadingChapterOffset=cursor.getInt(++i);
		mBookmarkName=cursor.getString(++i);
		mType=cursor.getInt(++i);
	}

	/**
	 * mId is not put, so these values carry no row id and can serve an insert or an update keyed
	 * elsewhere.
	 */
	public ContentValues toContentValues(){
		ContentValues cv=new ContentValues();
		cv.put(Constants.BooksColumn.FILE_NAME, mFileName);
		cv.put(Constants.BooksColumn.BOOK_TITLE, mBookTitle);
		cv.put(Constants.BooksColumn.READ_DATE, mReadDate);
		cv.put(Constants.BooksColumn.READ_TIME, mReadTime);
		cv.put(Constants.BooksColumn.READING_CHAPTER_INDEX, mReadingChapterIndex);
		cv.put(Constants.BooksColumn.READING_CHAPTER_OFFSET, mReadingChapterOffset);
		cv.put(Constants.BooksColumn.BOOKMARK_NAME, mBookmarkName);
		cv.put(Constants.BooksColumn.TYPE, mType);
		return cv;
	}


	/**
	 * Reads fields in exactly the order writeToParcel writes them, ending with mReadingTime.
	 * Changing either order alone would assign values to the wrong fields.
	 */
	private Book(Parcel in) {
		mId = in.readLong();
		mFileName=in.readString();
		mBookTitle=in.readString();
		mReadDate=in.readLong();
		mReadTime=in.readLong();
		mReadingChapterIndex=in.readInt();
		mReadingChapterOffset=in.readInt();
		mBookmarkName=in.readString();
		mType=in.readInt();
		mReadingTime=in.readLong();
	}

	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		@Override
		public Book createFromParcel(Parcel source) {
			return new Book(source);
		}

		@Override
		public Book[] newArray(int size) {
			return new Book[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeLong(mId);
		parcel.writeString(mFileName);
		parcel.writeString(mBookTitle);
		parcel.writeLong(mReadDate);
		parcel.writeLong(mReadTime);
		parcel.writeInt(mReadingChapterIndex);
		parcel.writeInt(mReadingChapterOffset);
		parcel.writeString(mBookmarkName);
		parcel.writeInt(mType);
		parcel.writeLong(mReadingTime);
	}

}
