/*
 * Sends an authenticated POST with no parameters for one ad to a caller-chosen service, such as
 * delete or report. It returns the reply's per-field errors through the shared parser.
 */
package com.lanlevio.acticall.ads.data.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.lanlevio.LogUtils;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;

public class AdAction extends AbstractMultiErrorWebRequest {
	private final AuthentificationManager authManager;
	private final Ad ad;

	public AdAction(final Context context,
			final AuthentificationManager authManager,
			final AdsConstants.WebService webservice, final Ad ad) {
		super(context, webservice);
		this.authManager = authManager;
		this.ad = ad;
	}

	@Override
	public Request<?> createRequest() throws AuthFailureError {
		// The service URL is a format pattern filled with the ad id. For example, a pattern ending
		// in "/%s" and id "42" gives a URL ending in "/42".
		String url = String.format(service.getUrl(), ad.getId());
		LogUtils.LOGI("AdAction > DEL", "url sent : " + url);
		return new JsonActicallRequest(
				Request.Method.POST, url, null, this, this, authManager);

	}

}
