package com.raldavik.bookreader.pdb2.parser;

import com.raldavik.bookreader.pdb2.vo.PdbHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PDB 電子書解析器
 *
 */
public class PdbParser extends RandomAccessFile {

    public static final String ENCODING_PDB = "BIG5";
    public static final String ENCODING_UPDB = "UTF-16LE";

    /**
     * Always ENCODING_PDB or ENCODING_UPDB itself, which HaodooParser compares by reference.
     */
    protected String mEncoding;

    /**
     * 建構子
     *
     * @param name
     * @throws java.io.FileNotFoundException
     */
    public PdbParser(String name) throws FileNotFoundException {
        // Opened read-only, so this class never changes the book file.
        super(name, "r");
        mEncoding = getEncodingByExtension(name);
    }

    /**
     * 建構子
     *
     * @param file
     * @throws java.io.FileNotFoundException
     */
    public PdbParser(File file) throws FileNotFoundException {
        super(file, "r");
        mEncoding = getEncodingByExtension(file.getName());
    }

    /**
     * 解析 PDB 標頭
     *
     * @return PDB 標頭
     */
    public PdbHeader parseHeader() {

        PdbHeader header = null;

        // Palm database layout: a 32-byte name and 44 more header bytes, then a big-endian 2-byte
        // record count at byte 76. One 8-byte entry per record follows from byte 78.
        byte[] nameBuffer = new byte[32];
        int readCount = 0;

        try {
            readCount = read(nameBuffer);

        } catch (IOException e) {
        }

        if (readCount == 32) {

            header = new PdbHeader();

            try {
                header.mName = (new String(nameBuffer, mEncoding)).trim();
                skipBytes(44); // 跳過其餘標頭欄位
                header.mRecordCount = readUnsignedShort();

                for (int i = 0; i < header.mRecordCount; ++i) {
                    // A short read stores -1 as the offset instead of failing.
                    int offset = readUnsignedInt();
                    header.mRecordOffsets.add(offset);
                    skipBytes(4); // 跳過記錄其餘欄位
                }

            } catch (IOException e) {
                // Any failure, including an unsupported name encoding, yields null rather than a
                // partial header.
                header = null;

            } catch (Exception e) {
                header = null;
            }
        }
        return header;
    }

    /**
     * 讀取 Unsigned Int
     *
     * @return unsigned int
     * @throws IOException
     */
    protected int readUnsignedInt() throws IOException {

        int value = -1;
        byte[] buffer = new byte[4];
        int count = read(buffer);
        if (count == buffer.length) {
            value = toUnsignedInt(buffer);
        }
        return value;
    }

    /**
     * 轉 Unsigned Int
     *
     * @param bytes
     * @return unsigned int
     */
    protected int toUnsignedInt(byte[] bytes) {
        // Big-endian, so bytes 00 00 01 00 give 256. The result is an int, so values of 0x80000000
        // and up come out negative.
        int b0 = 0xff & bytes[0];
        int b1 = 0xff & bytes[1];
        int b2 = 0xff & bytes[2];
        int b3 = 0xff & bytes[3];
        return ((b0 << 24) | (b1 << 16) | (b2 << 8) | b3) & 0xFFFFFFFF;
    }

    /**
     * 根據副檔名取得編碼
     *
     * @param name
     * @return encoding
     */
    public static String getEncodingByExtension(String name) {
        String encoding;
        // Compared in lower case, as the book list does, so ".PDB" uses Big5 too. Anything else is
        // read as UTF-16LE.
        if (name.toLowerCase().endsWith(".pdb")) {
            encoding = ENCODING_PDB;
        } else {
            encoding = ENCODING_UPDB;
        }
        return encoding;
    }

}
