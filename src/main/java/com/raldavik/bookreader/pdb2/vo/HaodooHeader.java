/*
 * Adds a book title and a chapter-name list, which starts empty, to the generic PDB header fields.
 */
package com.raldavik.bookreader.pdb2.vo;

import java.util.ArrayList;

public class HaodooHeader extends PdbHeader {
	public String mTitle;
	public ArrayList<String> mChapters;

	/**
	 * Shares h's offset list instead of copying it.
	 */
	public HaodooHeader(PdbHeader h){
		mName=h.mName;
		mRecordCount=h.mRecordCount;
		mRecordOffsets=h.mRecordOffsets;
		mChapters=new ArrayList<String>();
	}
	
	public HaodooHeader() {
		super();
		mChapters=new ArrayList<String>();
	}
	

}
