package com.lanlevio.acticall.ads.data;

import java.util.List;

/**
 * Access to the ads. Every call but getCategories only sends a request: the result comes back as
 * the broadcast of the matching AdsConstants.WebService.
 */
public interface AdManager {
	List<Category> getCategories();

	/** Ad list without filter. */
	void getAds();

	/** Ad list; a null filter means no criterion. */
	void searchAds(Filter filter);

	/** The user's own ads and the ads he follows. */
	void searchFollowedAds();

	void addComment(Ad ad, Comment comment);

	/** Accepts the terms of use. */
	void doAcceptCGU();

	void follow(Ad annonce);

	void unfollow(Ad annonce);

	void deleteAd(Ad annonce);

	/** Publishes a new ad. */
	void sendAd(Ad annonce);

	/** Reports an ad. */
	void report(Ad ad);

	/** Reports a comment of an ad. */
	void report(Ad ad, Comment comment);
}
