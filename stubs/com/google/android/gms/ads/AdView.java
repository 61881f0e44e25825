/*
 * Stand-in for the ad service's banner view (see README). Layouts can hold it; it stays empty
 * and takes no room, and loads nothing from the network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void loadAd(AdRequest request) {
	}

	public void resume() {
	}

	public void pause() {
	}

	/**
	 * Releases nothing here, unlike the real view's destroy.
	 */
	public void destroy() {
	}
}
