/*
 * Tracks two lifecycle flags for subclasses and sets the host activity's action bar title. Setting
 * the title does nothing when the fragment has no activity or the activity has no action bar.
 */
package com.raldavik.bookreader.pdb2.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

public class BaseFragment extends Fragment{
	/**
	 * True from onCreate until the first onResume, so subclasses can tell a first showing from a
	 * return.
	 */
	protected boolean mFirstCreate;
	protected boolean mOnPause;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFirstCreate = true;
		mOnPause = false;
	}

    @Override
	public void onResume() {
        super.onResume();
		mFirstCreate = false;
		mOnPause = false;
	}

    @Override
	public void onPause() {
        // Set before delegating, so a subclass onPause that calls super first already sees the
        // flag as true.
        mOnPause = true;
		super.onPause();
	}

	protected void setTitleText(int resId) {
		setTitleText(getString(resId));
	}

	protected void setTitleText(String titleText) {
		Activity activity = getActivity();
		if (activity != null) {
			ActionBar ab = activity.getActionBar();
			if (ab != null) {
				ab.setTitle(titleText);
			}
		}
	}
}
