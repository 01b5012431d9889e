/*
 * Follows an ad. createRequest formats the FollowdAd service URL with the ad's id and builds a
 * POST JsonActicallRequest, giving this object twice and passing the authentification manager.
 */
package com.lanlevio.acticall.manager.webrequest;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.request.AbstractMultiErrorWebRequest;
import com.lanlevio.acticall.ads.data.request.JsonActicallRequest;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;

public class FollowAdWebRequest extends AbstractMultiErrorWebRequest {
    private final AuthentificationManager authManager;
    private final Ad ad;

    public FollowAdWebRequest(Context context, AuthentificationManager auth, Ad ad) {
        super(context, AdsConstants.WebService.FollowdAd);
        this.authManager = auth;
        this.ad = ad;
    }

    @Override
    public Request<?> createRequest() throws AuthFailureError {
        // The service URL is a format pattern filled with the ad id; if the pattern were
        // ".../%s/follow" and the id 42, the result would be ".../42/follow".
        final String url = String.format(service.getUrl(), ad.getId());

        return new JsonActicallRequest(Request.Method.POST, url, null, this, this, authManager);
    }

}
