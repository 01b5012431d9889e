package com.lanlevio.acticall.ads.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of the followed list: the user's own ads and the ads he follows.
 */
public class MyAdsResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<Ad> mMyAds;
	private final ArrayList<Ad> mFollowedsAds;

	public MyAdsResponse(ArrayList<Ad> myAds, ArrayList<Ad> followedsAds) {
		mMyAds = myAds;
		mFollowedsAds = followedsAds;
	}

	public ArrayList<Ad> getMyAds() {
		return mMyAds;
	}

	public ArrayList<Ad> getFollowedsAds() {
		return mFollowedsAds;
	}
}
