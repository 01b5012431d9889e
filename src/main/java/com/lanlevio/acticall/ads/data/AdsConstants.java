package com.lanlevio.acticall.ads.data;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Web services of the ads portal.
 */
public class AdsConstants {
	private static final String BASE_URL = "https://portal.example/";
	private static final String ACTION_PREFIX = "com.lanlevio.acticall.ads.";

	/**
	 * Each service has a URL (with %s where the caller formats an id in) and its own broadcast
	 * action, "com.lanlevio.acticall.ads." + the constant's name, on which its result is sent.
	 */
	public enum WebService {
		/** GET: the ad list, filtered by categories[], search, offer and date. */
		RequestList("ads/list"),
		/** GET: the user's own ads and the ads he follows. */
		FollowedList("ads/followed"),
		/** POST: publishes a new ad. */
		PostAd("ads/add"),
		/** POST: accepts the terms of use. */
		AcceptCGU("ads/cgu"),
		/** POST: answers the ad whose id fills %s. */
		CommentAd("ads/%s/comment"),
		/** POST: follows the ad whose id fills %s. */
		FollowdAd("ads/%s/follow"),
		/** POST: stops following the ad whose id fills %s. */
		UnfollowAd("ads/%s/unfollow"),
		/** POST: deletes the user's ad whose id fills %s. */
		DeleteAd("ads/%s/delete"),
		/** POST: reports the ad whose id fills %s. */
		ReportAd("ads/%s/report"),
		/** POST: reports the comment whose id fills %s. */
		ReportComment("ads/comments/%s/report"),
		/** POST: registers the device for ad notifications. */
		RegisterForNotifications("notifications/register");

		private final String mPath;

		WebService(String path) {
			mPath = path;
		}

		public String getUrl() {
			return BASE_URL + mPath;
		}

		/**
		 * A new intent carrying this service's action, for its result broadcast.
		 */
		public Intent createIntent() {
			return new Intent(ACTION_PREFIX + name());
		}

		/**
		 * Matches the intents made by createIntent.
		 */
		public IntentFilter createIntentFilter() {
			return new IntentFilter(ACTION_PREFIX + name());
		}
	}
}
