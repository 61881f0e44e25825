/*
 * Reads a Haodoo e-book's first PDB record into a HaodooHeader holding the book title and chapter
 * names, and reads byte ranges of the file as chapter text. parseHeader builds on the base header
 * parse, which reads from the current file pointer, so it must run before getContent moves that
 * pointer with seek. Fields are split on separator bytes, in Big5 or UTF-16LE as chosen from the
 * file extension. Both methods are synchronized because each pairs a seek with reads on the one
 * shared file pointer.
 */
package com.raldavik.bookreader.pdb2.parser;

import com.raldavik.bookreader.pdb2.vo.HaodooHeader;
import com.raldavik.bookreader.pdb2.vo.PdbHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 好多讀 (Haodoo) 電子書解析器
 *
 */
public class HaodooParser extends PdbParser {

	// 讀取 (解析) 狀況
	public static final int STATE_NONE = 0;
	public static final int STATE_SUCCESS = 1;
	public static final int STATE_NO_RECORD = 2;
	public static final int STATE_ERROR = 3;
	/**
	 * Left unchanged when the base header can't be read, when record 0 is read short, or when the
	 * encoding matches neither branch, so it may keep an earlier call's value.
	 */
	public int mState = STATE_NONE;

	/**
	 * 建構子
	 *
	 * @param file
	 * @throws java.io.FileNotFoundException
	 */
	public HaodooParser(File file) throws FileNotFoundException {
		super(file);
	}

	/**
	 * 建構子
	 *
	 * @param name
	 * @throws java.io.FileNotFoundException
	 */
	public HaodooParser(String name) throws FileNotFoundException {
		super(name);
	}

	/**
	 * 解析 PDB 標頭
	 *
	 * @return PDB 標頭
	 */
	@Override
	public synchronized HaodooHeader parseHeader() {
		PdbHeader pdbHeader = super.parseHeader();
		HaodooHeader haodooHeader = null;
		if (pdbHeader != null) {
			haodooHeader = new HaodooHeader(pdbHeader);
			// A record count of 0 or 1 gives STATE_NO_RECORD, since record 0 is read only up to
			// the offset of record 1.
			if ( haodooHeader.mRecordCount > 1 ) {

				if ( haodooHeader.mRecordOffsets.size() > 1 ) {
					try {
						int startOffset = haodooHeader.mRecordOffsets.get(0);
						int endOffset = haodooHeader.mRecordOffsets.get(1);
						int size = endOffset - startOffset;
						// Record 0 spans offset 0 to offset 1, e.g. offsets 100 and 180 give 80
						// bytes; a negative offset, an empty or reversed span, or one running past
						// the end of the file sets STATE_ERROR.
						if ( startOffset < 0 || size <= 0 || size > length() - startOffset ) {
							mState = STATE_ERROR;
							return haodooHeader;
						}
						byte[] datas = new byte[size];

						seek(startOffset);
						int readCount = read(datas);

						if ( readCount == datas.length ) {

							if ( mEncoding == ENCODING_PDB ) {
								// big5 decode
								String text;
								int begin = 0, end;
								for ( int i = 0; i < readCount; ++i ) {
                                    if ( datas[i] == 0x1b ) {
                                        end = i;
                                        int len = end - begin;
                                        // The first field ending at byte 0x1b is the title; the
                                        // next field starts three bytes past the separator's
                                        // start, skipping the separator and the two bytes after
                                        // it.
                                        if ( begin == 0 ) {
                                            text = new String(datas, 0, len, mEncoding);
                                            haodooHeader.mTitle = text.trim();
                                            begin = i + 3;
                                        } else if ( len > 0 ) {
                                            text = new String(datas, begin, len, mEncoding);
                                            haodooHeader.mChapters.add(text.trim());
                                            begin = i + 1;
                                        } else if ( len == 0 ) {
                                            begin = i + 1;
                                        }
                                    } else if ( datas[i] == 0 ) {
										// A zero also ends a field. Zeros in the two skipped
										// bytes or in padding add nothing.
										end = i;
										if ( end > begin ) {
											String chapter = new String(datas, begin, end - begin, mEncoding);
											haodooHeader.mChapters.add(chapter.trim());
										}
										// Math.max keeps begin from moving back when the zero
										// falls inside the bytes already skipped after the title.
										begin = Math.max(begin, i + 1);
									}
								}
								// Drops the first collected field, so mChapters starts with the
								// second field found after the title.
								if (haodooHeader.mChapters.size() > 0) haodooHeader.mChapters.remove(0);
								mState = STATE_SUCCESS;

							} else if ( mEncoding == ENCODING_UPDB ) {
								// utf-16 decode
								String text;
								int begin = 0, end;
								int prev = 0;
								boolean foundTitle = false;
								for ( int i = 0; i < readCount; ++i ) {
									// In UTF-16LE a separator is the byte pair 0x1b 0x00; the i +
									// 1 bound keeps the pair check inside the buffer.
									if ( datas[i] == 0x1b && i + 1 < readCount && datas[i + 1] == 0 ) {
										end = i;
										int len = end - begin;
										if ( len > 0 ) {
											text = new String(datas, begin, len, mEncoding);
											// The field is the title only while begin still equals
											// prev, the start set by the last 0x20 byte seen
											// before any title, or 0; the next field then starts
											// six bytes past the separator's start.
											if ( begin == prev ) {
												haodooHeader.mTitle = text.trim();
												foundTitle = true;
												begin = i + 6;
											} else {
												haodooHeader.mChapters.add(text.trim());
												begin = i + 2;
											}
										}

									} else if ( datas[i] == 0x0d && i + 1 < readCount && datas[i + 1] == 0 ) {
										end = i;
										if ( end - begin > 0 ) {
											String chapter = new String(datas, begin, end - begin, mEncoding);
											haodooHeader.mChapters.add(chapter.trim());
											begin = i + 4;
										}

									} else if ( !foundTitle && datas[i] == 0x20 ) {
										begin = i + 1;
										prev = begin;
									}
								}
								// Bytes after the last separator form one more chapter.
								int rest = readCount - begin;
								if ( rest > 0 ) {
									text = new String(datas, begin, rest, mEncoding);
									haodooHeader.mChapters.add(text.trim());
								}
								if (haodooHeader.mChapters.size() > 0) haodooHeader.mChapters.remove(0);
								mState = STATE_SUCCESS;
							}
						}
					} catch (IOException e) {
						mState = STATE_ERROR;
					}
				} else {
					mState = STATE_NO_RECORD;
				}
			} else {
				mState = STATE_NO_RECORD;
			}
		}
		return haodooHeader;
	}

	/**
	 * 取得 PDB 章節內容
	 *
	 * @param offsetBegin
	 * @param offsetEnd
	 * @return 內容文字
	 */
	public synchronized String getContent(long offsetBegin, long offsetEnd) {
		String content = null;
		// Returns null when the span is empty or reversed, starts before 0 or at or past the end
		// of the file, the first read hits the end, or an IOException occurs.
		int size = (int)(offsetEnd - offsetBegin);
		if ( size > 0 )
		{
			try {
				long available = length() - offsetBegin;
				if ( offsetBegin < 0 || available <= 0 ) {
					return content;
				}
				// The buffer is clamped to the bytes left, e.g. begin 1000, end 5000 and a
				// 3000-byte file read 2000 bytes.
				byte[] datas = new byte[(int) Math.min(size, available)];
				seek(offsetBegin);
				int readCount = read(datas);
				if ( readCount == -1 ) {
					return content;
				}
				// A single read may return fewer bytes, so reading repeats until the buffer is
				// full or the end of the file is reached.
				while ( readCount != datas.length ) {
					int count = read(datas, readCount, datas.length - readCount);
					if ( count == -1 ) {
						break;
					}
					readCount += count;
				}
				content = new String(datas, 0, readCount, mEncoding);
			} catch (IOException e) {
			}
		}
		return content;
	}
}
