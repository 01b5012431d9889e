/*
 * Implements the app's ad operations over HTTP. Each call builds the matching request object, asks
 * it for a Volley request and adds that to the one queue owned by this manager. Calls return at
 * once, and results arrive later as broadcasts sent by the request objects, not as return values.
 * Categories are answered locally from a string-array resource, without a request.
 */
package com.lanlevio.acticall.ads.data.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lanlevio.LogUtils;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdManager;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.Category;
import com.lanlevio.acticall.ads.data.Comment;
import com.lanlevio.acticall.ads.data.Filter;
import com.lanlevio.acticall.manager.WSManager;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;
import com.lanlevio.acticall.manager.webrequest.FollowAdWebRequest;
import com.lanlevio.acticall.manager.webrequest.UnfollowAdWebRequest;

import java.util.ArrayList;
import java.util.List;

public class AdWSManager extends WSManager implements AdManager {
	private static final String TAG = LogUtils
			.makeLogTag(AdWSManager.class);
	private final Context context;
	private final AuthentificationManager authManager;

	private List<Category> categories;

	private final RequestQueue mVolleyRequestQueue;

	public AdWSManager(final Context context,
			final AuthentificationManager authManager) {
		this.context = context;
		this.authManager = authManager;
		// Uses the application context so the queue does not hold on to an activity. The queue is
		// started here and is never stopped in this class.
		mVolleyRequestQueue = Volley
				.newRequestQueue(context.getApplicationContext());
		mVolleyRequestQueue.start();
	}

	@Override
	public List<Category> getCategories() {
		// The list is built on the first call and reused afterwards, so later resource changes,
		// such as a locale switch, are not picked up. Each category id is its index in
		// R.array.categories, so the third name gets id 2.
		if (this.categories == null) {
			categories = new ArrayList<Category>();
			String[] catnames = this.context.getResources().getStringArray(
					R.array.categories);
			for (int i = 0; i < catnames.length; i++) {
				categories.add(new Category(i, catnames[i]));
			}
		}
		return categories;
	}

	@Override
	public void getAds() {
		// A null filter makes AdsWebRequest send no category, type or date parameters.
		searchAds(null);
	}

	@Override
	public void searchAds(final Filter filter) {
		try {
			AdsWebRequest request = new AdsWebRequest(this.context,
					this.authManager, filter);
			// Only createRequest can throw here. The AuthFailureError is logged and the request is
			// never queued, so no broadcast reaches any listener.
			mVolleyRequestQueue.add(request.createRequest());
		} catch (AuthFailureError afe) {
			LogUtils.LOGE(TAG, afe.getMessage(), afe);
		}
	}

	@Override
	public void searchFollowedAds() {
		try {
			MyAdsRequest request = new MyAdsRequest(this.context,
					this.authManager);
			mVolleyRequestQueue.add(request.createRequest());
		} catch (AuthFailureError afe) {
			LogUtils.LOGE(TAG, afe.getMessage(), afe);
		}
	}

	@Override
	public void addComment(final Ad ad, final Comment comment) {
		try {
			AdCommentWebRequest request = new AdCommentWebRequest(this.context,
					this.authManager, ad, comment);
			mVolleyRequestQueue.add(request.createRequest());
		} catch (AuthFailureError afe) {
			LogUtils.LOGE(TAG, afe.getMessage(), afe);
		}
	}

	@Override
	public void doAcceptCGU() {
		// Accepting the CGU goes through the same queue. Its result map holds the "acceptees"
		// flag.
		try {
			AcceptCGUWebRequest request = new AcceptCGUWebRequest(this.context,
					this.authManager);
			mVolleyRequestQueue.add(request.createRequest());
		} catch (AuthFailureError afe) {
			LogUtils.LOGE(TAG, afe.getMessage(), afe);
		}
	}

	@Override
	public void follow(final Ad annonce) {
		// These handlers catch every Exception, not only AuthFailureError. A null ad, which fails
		// at getId in the log line, is therefore logged instead of thrown.
		try {
			LogUtils.LOGI("request follow", "id : " + annonce.getId());
			FollowAdWebRequest request = new FollowAdWebRequest(this.context,
					this.authManager, annonce);
			mVolleyRequestQueue.add(request.createRequest());
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void unfollow(final Ad annonce) {
		try {
			LogUtils.LOGI("request unfollow", "id : " + annonce.getId());
			UnfollowAdWebRequest request = new UnfollowAdWebRequest(
					this.context, this.authManager, annonce);
			mVolleyRequestQueue.add(request.createRequest());
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e.getMessage(), e);
		}
	}
	
	@Override
	public void deleteAd(final Ad annonce) {
		try {
			LogUtils.LOGI("request Delete ad", "id : " + annonce.getId());
			// Delete and report both use AdAction and differ only in the web service passed in.
			AdAction request = new AdAction(this.context,
					this.authManager, AdsConstants.WebService.DeleteAd, annonce);
			mVolleyRequestQueue.add(request.createRequest());
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void sendAd(Ad annonce) {
		try {
			SendAdWebRequest request = new SendAdWebRequest(this.context,
					this.authManager, annonce);
			mVolleyRequestQueue.add(request.createRequest());
		} catch (AuthFailureError afe) {
			LogUtils.LOGE(TAG, afe.getMessage(), afe);
		}
	}

	@Override
	public void report(Ad ad) {
		try {
			AdAction request = new AdAction(this.context, this.authManager,
					AdsConstants.WebService.ReportAd, ad);
			mVolleyRequestQueue.add(request.createRequest());
		} catch (AuthFailureError afe) {
			LogUtils.LOGE(TAG, afe.getMessage(), afe);
		}
	}

	@Override
	public void report(Ad ad, Comment comment) {
		try {
			ReportComment request = new ReportComment(this.context,
					this.authManager, comment);
			mVolleyRequestQueue.add(request.createRequest());
		} catch (AuthFailureError afe) {
			LogUtils
					.LOGE(TAG, afe.getMessage(), afe);
		}
	}
}
