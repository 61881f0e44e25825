/*
 * Holds a PDB name, a record count starting at zero, and a record offset list that starts empty.
 */
package com.raldavik.bookreader.pdb2.vo;

import java.util.ArrayList;

public class PdbHeader {
	public String mName;
	public int mRecordCount=0;
	public ArrayList<Integer> mRecordOffsets;


	public PdbHeader(){

		mRecordOffsets=new ArrayList<Integer>();
	}

}
