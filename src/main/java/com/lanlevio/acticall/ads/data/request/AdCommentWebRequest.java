/*
 * Posts a new comment on an ad to the CommentAd service, with the author's name, message, email
 * and phone as form fields. It returns per-field errors from the reply.
 */
package com.lanlevio.acticall.ads.data.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.Comment;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;

public class AdCommentWebRequest extends AbstractMultiErrorWebRequest {
	private final AuthentificationManager authManager;
	private final Ad ad;
	private final Comment comment;

	public AdCommentWebRequest(final Context context,
			final AuthentificationManager authManager, final Ad ad,
			final Comment comment) {
		super(context, AdsConstants.WebService.CommentAd);
		this.authManager = authManager;
		this.ad = ad;
		this.comment = comment;
	}

	@Override
	public Request<?> createRequest() throws AuthFailureError {
		// The ad id fills the service's URL pattern, so the ad is named in the URL, not in a form
		// field.
		String url = String.format(service.getUrl(), ad.getId());
		JsonActicallRequest request = new JsonActicallRequest(
				Request.Method.POST, url, null, this, this, authManager);
		// These keys match the ones parseResponses reads back for comments. Each value must be
		// non-null, because JsonActicallRequest passes it to URLEncoder when it builds the body.
		request.getParams().put("nom", comment.getAuteur());
		request.getParams().put("message", comment.getContent());
		request.getParams().put("email", comment.getEmail());
		request.getParams().put("telephone", comment.getPhone());
		return request;
	}
}
