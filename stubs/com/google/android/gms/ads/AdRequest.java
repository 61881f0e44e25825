/*
 * Stand-in for the ad service's AdRequest (see README): a plain request with no targeting.
 * It lets the app's code build; no ad is ever fetched.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
