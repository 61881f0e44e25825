/*
 * Stand-in for the ad service's full-screen ad (see README). No ad is ever loaded, so
 * isLoaded() stays false and a tapped book opens at once.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	/**
	 * Ignores the ID; the real class keeps it.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
