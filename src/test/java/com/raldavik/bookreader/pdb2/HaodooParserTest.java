/*
 * Checks HaodooParser against books written by AppTestCase.writeBook: the header and chapter text
 * of both the Big5 and UTF-16LE variants, zero padding inside Big5 fields, and the state it
 * reports for files too short or whose offsets do not fit. Broken files are made by overwriting
 * bytes of a good one at known positions with RandomAccessFile.
 */
package com.raldavik.bookreader.pdb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raldavik.bookreader.pdb2.parser.HaodooParser;
import com.raldavik.bookreader.pdb2.vo.HaodooHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class HaodooParserTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private static final String[] CHAPTERS = { "第一章", "第二章", "第三章" };
	private static final String[] TEXTS = { "天地玄黃\r\n宇宙洪荒\r\n", "日月盈昃\r\n", "辰宿列張\r\n寒來暑往\r\n" };

	/**
	 * Parses only the header, checks the state the parser was left in and closes the file.
	 */
	private HaodooHeader parse(File file, int expectedState) throws Exception {
		HaodooParser parser = new HaodooParser(file);
		HaodooHeader header = parser.parseHeader();
		assertEquals(expectedState, parser.mState);
		parser.close();
		return header;
	}

	@Test
	public void readsHeaderAndChaptersOfBothFormats() throws Exception {
		// The .pdb name makes writeBook use Big5, the .updb name UTF-16LE.
		for (String name : new String[] { "book.pdb", "book.updb" }) {
			File file = AppTestCase.writeBook(mFolder.newFile(name), "千字文", CHAPTERS, TEXTS);
			HaodooHeader header = parse(file, HaodooParser.STATE_SUCCESS);
			assertEquals(name, header.mName);
			assertEquals("千字文", header.mTitle);
			assertEquals(Arrays.asList(CHAPTERS), header.mChapters);
			// Three chapters give five records: the header, three texts and the empty end record.
			assertEquals(5, header.mRecordCount);
			assertEquals(5, header.mRecordOffsets.size());

			HaodooParser parser = new HaodooParser(file);
			for (int i = 0; i < CHAPTERS.length; i++) {
				assertEquals(TEXTS[i], parser.getContent(header.mRecordOffsets.get(i + 1),
						header.mRecordOffsets.get(i + 2)));
			}
			// A range past the end of the file is clipped; an empty or reversed one gives null.
			long last = header.mRecordOffsets.get(3);
			assertEquals(TEXTS[2], parser.getContent(last, last + 1000));
			assertNull(parser.getContent(last, last));
			assertNull(parser.getContent(last, last - 2));
			assertNull(parser.getContent(file.length() + 10, file.length() + 20));
			parser.close();
		}
	}

	@Test
	public void zeroBytesEndBig5FieldsWithoutRepeatsOrCrash() throws Exception {
		// The last chapter name ends in zero padding.
		String[] chapters = { "第一章", "第二章", "第三章\0\0\0" };
		File file = AppTestCase.writeBook(mFolder.newFile("padded.pdb"), "千字文", chapters, TEXTS);
		assertEquals(Arrays.asList(CHAPTERS), parse(file, HaodooParser.STATE_SUCCESS).mChapters);

		// A zero right after the title's marker, in the two bytes that are skipped.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Record 0 begins past the 78-byte header and five 8-byte entries; title length plus one
		// lands on the second of the three separator bytes after the title.
		raf.seek(78 + 8 * 5 + "千字文".getBytes("BIG5").length + 1);
		raf.write(0);
		raf.close();
		HaodooHeader header = parse(file, HaodooParser.STATE_SUCCESS);
		assertEquals("千字文", header.mTitle);
		assertEquals(Arrays.asList(CHAPTERS), header.mChapters);
	}

	@Test
	public void fileTooShortForHeaderGivesNull() throws Exception {
		File file = mFolder.newFile("short.pdb");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[20]);
		out.close();
		assertNull(parse(file, HaodooParser.STATE_NONE));
	}

	@Test
	public void recordsThatDoNotFitAreReported() throws Exception {
		File file = AppTestCase.writeBook(mFolder.newFile("bad.pdb"), "千字文", CHAPTERS, TEXTS);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Record 1 pointing past the end of the file leaves record 0 no room.
		raf.seek(78 + 8);
		raf.writeInt((int) file.length() + 100);
		raf.close();
		parse(file, HaodooParser.STATE_ERROR);

		// A single record cannot hold a title and its length.
		raf = new RandomAccessFile(file, "rw");
		// Byte 76 holds the two-byte record count.
		raf.seek(76);
		raf.writeShort(1);
		raf.close();
		parse(file, HaodooParser.STATE_NO_RECORD);

		// Offsets cut short by the end of the file.
		raf = new RandomAccessFile(file, "rw");
		raf.seek(76);
		raf.writeShort(2);
		// 80 bytes keep only two bytes of the first entry, so neither of the two offsets can be
		// read.
		raf.setLength(80);
		raf.close();
		parse(file, HaodooParser.STATE_ERROR);
	}
}
